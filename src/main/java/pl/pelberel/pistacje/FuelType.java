package pl.pelberel.pistacje;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Kind of fuel sold at stations. SearchService holds one instance per id; equality is by id, so
 * a FuelType read back by Gson still matches it, and one read from a Parcel is that instance.
 */
public class FuelType implements Parcelable {
    public enum Category { Gasoline, Diesel, Other }

    public String id;
    public String name;
    public String description;
    public int backgroundColor;
    /**
     * Colour of text drawn over backgroundColor; -1 is opaque white.
     */
    public int textColor;
    public Category category;

    public FuelType(String id, String name, String description, int backgroundColor, int textColor, Category category) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.backgroundColor = backgroundColor;
        this.textColor = textColor;
        this.category = category;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FuelType && ((FuelType) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
    }

    public static final Creator<FuelType> CREATOR = new Creator<FuelType>() {
        public FuelType createFromParcel(Parcel in) {return SearchService.getInstance().getFuelType(in.readString());}
        public FuelType[] newArray(int size) {return new FuelType[size];}
    };
}
