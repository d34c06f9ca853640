/*
 * Parses a compact opening-hours string into an ordered map from day ranges to hour ranges and
 * renders it as text for display. The constructor does all parsing and keeps the raw string, which
 * is all that goes into a Parcel; CREATOR and the Gson Deserializer both rebuild the object by
 * passing a string back through the same constructor. DaysRange turns day numbers into localized
 * weekday names and HoursRange keeps the hour text as given. toString on the map joins one "days:
 * hours" line per entry in insertion order, or returns the 24/7 resource text when the string was
 * "24h".
 */
package pl.pelberel.pistacje;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Map;

public class OpeningHours extends LinkedHashMap<OpeningHours.DaysRange, OpeningHours.HoursRange> implements Parcelable {
    /**
     * Kept unparsed so writeToParcel can store just this string and createFromParcel can parse it
     * again.
     */
    private String jsonData;
    private boolean isAlwaysOpen;
    private boolean isInformationAvailable;

    /**
     * Expected input is comma-separated "days=hours" segments, e.g.
     * "1-5=08:00-20:00,6=10:00-14:00" gives two entries, (1,5)→08:00—20:00 and (6,6)→10:00—14:00;
     * a null argument throws at length(), a segment without "=" throws ArrayIndexOutOfBounds and a
     * non-numeric day throws NumberFormatException.
     */
    public OpeningHours(String json) {
        jsonData = json;

        // An empty string leaves the map empty, so toString yields an empty string.
        if (jsonData.length() == 0) {
            isInformationAvailable = false;
            return;
        }

        String[] hoursPerDays = jsonData.split(",");

        isInformationAvailable = true;

        // "24h" is recognised only as the whole string; inside a list with other segments it would
        // be parsed as days and fail.
        if (hoursPerDays.length == 1 && hoursPerDays[0].equals("24h")) {
            isAlwaysOpen = true;
            put(new DaysRange(1, 7), new HoursRange("00:00", "23:59"));
            return;
        }

        for (String daysWithHours : hoursPerDays) {
            String[] daysAndHours = daysWithHours.split("=");
            String[] daysRaw = daysAndHours[0].split("-");
            String[] hours = daysAndHours[1].split("-");

            // A single day such as "6" becomes a range whose start and end are equal, which
            // DaysRange.toString prints as one day name.
            if (daysRaw.length == 2) {
                put(new DaysRange(daysRaw[0], daysRaw[1]), new HoursRange(hours[0], hours[1]));
            } else {
                put(new DaysRange(daysRaw[0], daysRaw[0]), new HoursRange(hours[0], hours[1]));
            }
        }
    }

    @Override
    public String toString() {
        if (isAlwaysOpen) {
            return App.getContext().getString(R.string.opening_hours_24_7);
        }

        String ret = "";

        // LinkedHashMap iteration keeps the order of the segments in the source string; the final
        // trim drops the trailing newline.
        for (Map.Entry<DaysRange, HoursRange> entry : this.entrySet()) {
            ret += String.valueOf(entry.getKey()) + ": " + String.valueOf(entry.getValue()) + "\n";
        }

        return ret.trim();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(jsonData);
    }

    public static final Creator<OpeningHours> CREATOR = new Creator<OpeningHours>() {
        public OpeningHours createFromParcel(Parcel in) {return new OpeningHours(in.readString());}
        public OpeningHours[] newArray(int size) {return new OpeningHours[size];}
    };

    /**
     * No equals or hashCode is defined, so keys compare by identity and each put adds a new entry
     * even when the same days occur twice.
     */
    public static class DaysRange {
        private int mStart;
        private int mEnd;

        public DaysRange(int start, int end) {
            mStart = start;
            mEnd = end;
        }

        public DaysRange(String start, String end) {
            mStart = Integer.parseInt(start);
            mEnd = Integer.parseInt(end);
        }

        public int getStart() { return mStart; }
        public int getEnd() { return mEnd; }

        @Override
        public String toString() {
            String ret;
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE");
            Calendar calendar = Calendar.getInstance();

            // Days 1..7 count from Monday; (day + 1) % 7 maps 1 to Calendar value 2 (MONDAY) and 7
            // to 1 (SUNDAY), and the "EEEE" pattern formats the full weekday name in the default
            // locale.
            if (mStart == 1 && mEnd == 7) {
                ret = App.getContext().getString(R.string.opening_hours_all_week).toLowerCase();
            } else {
                calendar.set(Calendar.DAY_OF_WEEK, (mStart + 1) % 7);
                ret = sdf.format(calendar.getTime());

                if (mStart != mEnd) {
                    calendar.set(Calendar.DAY_OF_WEEK, (mEnd + 1) % 7);
                    String endDayName = sdf.format(calendar.getTime());

                    ret += " — " + endDayName;
                }
            }

            return ret;
        }
    }

    public static class HoursRange {
        private String mStart;
        private String mEnd;

        public HoursRange(String start, String end) {
            mStart = start;
            mEnd = end;
        }

        @Override
        public String toString() {
            return mStart + " — " + mEnd;
        }
    }

    public static class Deserializer implements JsonDeserializer<OpeningHours> {
        @Override
        public OpeningHours deserialize(JsonElement json, Type typeOfT,
                JsonDeserializationContext context) throws JsonParseException {
            // The value must be a JSON primitive; an object or array makes getAsJsonPrimitive
            // throw.
            String jsonData = json.getAsJsonPrimitive().getAsString();
            return new OpeningHours(jsonData);
        }
    }
}
