/*
 * Map from fuel type id to price that keeps insertion order and travels between activities in a
 * Parcel. The Parcel holds the entry count, then each id followed by its price as a decimal
 * string. CREATOR reads them back in the same order.
 */
package pl.pelberel.pistacje;

import android.os.Parcel;
import android.os.Parcelable;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Prices of a station keyed by fuel type id, as in the "fuels" object of the server's JSON.
 */
public class FuelPrices extends LinkedHashMap<String, FuelPrice> implements Parcelable {
    public FuelPrices() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(size());
        for (Map.Entry<String, FuelPrice> entry : entrySet()) {
            dest.writeString(entry.getKey());
            // toPlainString writes no exponent: 1E+1 is written as "10" and parses back to the
            // same value.
            dest.writeString(entry.getValue().price.toPlainString());
        }
    }

    public static final Creator<FuelPrices> CREATOR = new Creator<FuelPrices>() {
        public FuelPrices createFromParcel(Parcel in) {
            FuelPrices prices = new FuelPrices();
            // Reads exactly as many pairs as the count written first; a count of 0 gives an empty
            // map.
            for (int i = in.readInt(); i > 0; i--) {
                prices.put(in.readString(), new FuelPrice(new BigDecimal(in.readString())));
            }
            return prices;
        }
        public FuelPrices[] newArray(int size) {return new FuelPrices[size];}
    };
}
