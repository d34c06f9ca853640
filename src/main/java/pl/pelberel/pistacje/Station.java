/*
 * Holds one fuel station and its prices, as filled from JSON by Gson, passed between screens as a
 * Parcelable and placed on a clustered map as a ClusterItem. Fuel types travel as comma-separated
 * ids in JSON and as an id array in a Parcel. Both forms are resolved through SearchService, so
 * its fuel-type list must be loaded before either kind of reading. Facilities are kept as plain
 * strings. minPrice caches its result per filter instance to avoid recomputing it during map
 * redraws.
 */
package pl.pelberel.pistacje;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;

import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;

public class Station implements Parcelable, ClusterItem {
    public int id;
    public int company_id;
    public String name;
    public String descriptive_location;
    public LatLng location;
    public String telephone;
    public String email;
    public FuelTypes fuel_types;
    public Facilities facilities;
    public OpeningHours opening_hours;
    public FuelPrices fuels;

    /**
     * These two fields are the minPrice cache: the filter instance last used and the result
     * computed for it.
     */
    private transient WeakReference<FuelTypes> lastFuelTypesFilter;
    private transient BigDecimal lastMinPrice;
    /**
     * Weak links to map objects showing this station; being transient, Gson leaves them out.
     */
    public transient WeakReference<Marker> associatedMarker;
    public transient WeakReference<Marker> associatedClusterMarker;
    public transient WeakReference<Cluster<Station>> associatedCluster;

    public static class Facilities extends ArrayList<String> {
        public Facilities(Collection<String> c) { super(c); }

        public Facilities() {}

        @Override
        public String toString() {
            // Joins the items with commas and drops the leading one. For example, ["wc","shop"]
            // builds ",wc,shop" and returns "wc,shop", and an empty list returns "".
            String s = "";
            for (String f : this) {
                s += "," + f;
            }
            return s.isEmpty() ? s : s.substring(1);
        }

        public static class Deserializer implements JsonDeserializer<Facilities> {

            @Override
            public Facilities deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                String[] fuels = json.getAsJsonPrimitive().getAsString().split(",");
                // Splitting "" gives [""], so an empty string becomes an empty list instead of one
                // blank facility.
                if (fuels.length == 1 && fuels[0].isEmpty())
                    return new Facilities();
                return new Facilities(Arrays.asList(fuels));
            }
        }
    }

    public static class FuelTypes extends ArrayList<FuelType> {
        public FuelTypes(Collection<FuelType> c) { super(c); }

        public FuelTypes() {}

        @Override
        public String toString() {
            String s = "";
            for (FuelType f:this)
            {
                s += "," + f.id;
            }
            return s.isEmpty() ? s : s.substring(1);
        }

        public static class Deserializer implements JsonDeserializer<FuelTypes> {

            @Override
            public FuelTypes deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
                FuelTypes ft = new FuelTypes();
                String[] fuelTypes = json.getAsJsonPrimitive().getAsString().split(",");
                LinkedHashMap<String, FuelType> availableFuelTypes = SearchService.getInstance().getAvailableFuelTypes();
                for (String fueltypeString : fuelTypes) {
                    // Ids not among the available fuel types are dropped. For example, "1,99" with
                    // only "1" known gives a list of one, and the order of the string is kept.
                    FuelType ftype = availableFuelTypes.get(fueltypeString);
                    if (ftype != null) {
                        ft.add(ftype);
                    }
                }
                return ft;
            }
        }
    }

    @Override
    public LatLng getPosition() {
        return location;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(company_id);
        dest.writeString(name);
        dest.writeString(descriptive_location);
        dest.writeParcelable(location, 0);
        dest.writeString(telephone);
        dest.writeString(email);
        // Only fuel type ids are written; the Parcel constructor must read fields in exactly this
        // order and resolves the ids again through SearchService.
        String[] fuelsids = new String[fuel_types.size()];
        for (int i=0; i<fuelsids.length; i++) {
            fuelsids[i] = fuel_types.get(i).id;
        }
        dest.writeStringArray(fuelsids);
        dest.writeStringList(facilities);
        dest.writeParcelable(opening_hours, 0);
        dest.writeParcelable(fuels, 0);
    }

    private Station(Parcel in) {
        id = in.readInt();
        company_id = in.readInt();
        name = in.readString();
        descriptive_location = in.readString();
        location = in.readParcelable(LatLng.class.getClassLoader());
        telephone = in.readString();
        email = in.readString();
        String[] fuelsids = in.createStringArray();
        fuel_types = new FuelTypes();
        SearchService ss = SearchService.getInstance();
        for (String sids:fuelsids) {
            fuel_types.add(ss.getFuelType(sids));
        }
        facilities = new Facilities(in.createStringArrayList());
        opening_hours = in.readParcelable(OpeningHours.class.getClassLoader());
        fuels = in.readParcelable(FuelPrices.class.getClassLoader());
    }

    public Station() {}

    public boolean validate() {
        // A station counts as valid only with a positive id and a location.
        return id > 0 && location != null;
    }

    public static final Creator<Station> CREATOR = new Creator<Station>() {
        @Override
        public Station createFromParcel(Parcel source) {
            return new Station(source);
        }

        @Override
        public Station[] newArray(int size) {
            return new Station[size];
        }
    };

    @Override
    public boolean equals(Object o) {
        // Identity is the id alone, and hashCode returns that same id to stay consistent.
        return o instanceof Station && ((Station) o).id == this.id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    // The result is cached for the last filter instance passed in
    public BigDecimal minPrice(FuelTypes fuelTypes) {
        // The cache matches the filter by reference, not by content. A new FuelTypes with the same
        // elements recomputes the result, while changing the cached instance in place returns the
        // old value.
        boolean cached = lastFuelTypesFilter != null && fuelTypes == lastFuelTypesFilter.get();
        BigDecimal minPrice = null;
        if (cached) {
            minPrice = lastMinPrice;
            Log.d("MINPRICE", "Station " + id + " returned cached");
        } else {
            // Keeps the lowest price among the filter's fuels that this station prices. For
            // example, prices 5.19 and 4.99 give 4.99. If no fuel matches, the result is null, and
            // that null is cached too.
            if (fuels.size() > 0) {
                FuelPrice fuelPrice;
                for (FuelType ft : fuelTypes) {
                    fuelPrice = fuels.get(ft.id);
                    if (fuelPrice != null) {
                        if (minPrice == null || fuelPrice.price.compareTo(minPrice) < 0) {
                            minPrice = fuelPrice.price;
                        }
                    }
                }
            }
            lastFuelTypesFilter = new WeakReference<>(fuelTypes);
            lastMinPrice = minPrice;
            Log.d("MINPRICE", "Station " + id + " returned new");
        }
        return minPrice;
    }
}
