/*
 * Holds one route, namely its bounds, encoded polyline, summary and warnings, built from JSON by
 * the Gson Deserializer and passed between Android components as a Parcelable. writeToParcel and
 * the private Parcel constructor must handle the fields in the same order, bounds, polyline,
 * summary, warnings, since Parcel data is read back sequentially.
 */
package pl.pelberel.pistacje;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public class Route implements Parcelable {
    public LatLngBounds bounds;
    public String encodedPolyline;
    public String summary;
    /**
     * The deserializer always sets this to an empty array, never null.
     */
    public String[] warnings;

    public Route() {}

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order of these writes must match the reads in Route(Parcel).
        dest.writeParcelable(bounds, 0);
        dest.writeString(encodedPolyline);
        dest.writeString(summary);
        dest.writeStringArray(warnings);
    }

    private Route(Parcel in) {
        bounds = in.readParcelable(LatLngBounds.class.getClassLoader());
        encodedPolyline = in.readString();
        summary = in.readString();
        // createStringArray matches writeStringArray and returns null if null was written.
        warnings = in.createStringArray();
    }

    public static final Creator<Route> CREATOR = new Creator<Route>() {
        public Route createFromParcel(Parcel in) {return new Route(in);}
        public Route[] newArray(int size) {return new Route[size];}
    };

    public static class Deserializer implements JsonDeserializer<Route> {
        @Override
        public Route deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            Route route = new Route();
            JsonObject jsonObject = json.getAsJsonObject();

            // JsonObject.get returns null for an absent key, so a missing "bounds", "southwest",
            // "northeast", "overview_polyline", "points" or "summary" makes the chained call
            // throw.
            JsonObject boundsObject = jsonObject.get("bounds").getAsJsonObject();
            JsonObject southwestObject = boundsObject.get("southwest").getAsJsonObject();
            JsonObject northeastObject = boundsObject.get("northeast").getAsJsonObject();

            // LatLngBounds expects southwest then northeast and rejects a southwest latitude
            // greater than the northeast one.
            route.bounds = new LatLngBounds(
                    new LatLng(
                            southwestObject.get("lat").getAsDouble(),
                            southwestObject.get("lng").getAsDouble()
                    ), new LatLng(
                    northeastObject.get("lat").getAsDouble(),
                    northeastObject.get("lng").getAsDouble()

            ));

            JsonObject polylineObject = jsonObject.get("overview_polyline").getAsJsonObject();

            route.encodedPolyline = polylineObject.get("points").getAsString();

            route.summary = jsonObject.get("summary").getAsString();

            // Warnings in the JSON are not read; the field is set to an empty array.
            route.warnings = new String[0];

            return route;
        }
    }
}
