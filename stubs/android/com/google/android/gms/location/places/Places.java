// Stand-in for Google Play services' Places: autocomplete predictions asked over HTTP from the project's stand-in server.
package com.google.android.gms.location.places;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.CharacterStyle;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Places {
    public static final Api GEO_DATA_API = new Api("Places.GEO_DATA_API");
    // The request is made in await, on the calling thread. The bounds and the type filter are not
    // sent: the server holds only Polish cities, so they would not change its answer.
    public static final GeoDataApi GeoDataApi = (client, query, bounds, filter) ->
            (time, unit) -> fetch(client, query, (int) Math.max(1, Math.min(Integer.MAX_VALUE, unit.toMillis(time))));

    private Places() {}

    /** GET http://places.example/autocomplete?input=QUERY. Any failure gives a non-success status and no predictions. */
    private static AutocompletePredictionBuffer fetch(GoogleApiClient client, String query, int timeoutMs) {
        if (client == null || !client.isConnected()) {
            return failure(4, "GoogleApiClient not connected");
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL("http://places.example/autocomplete?input=" + URLEncoder.encode(query, "UTF-8"));
            conn = (HttpURLConnection) url.openConnection();
            conn.setConnectTimeout(timeoutMs);
            conn.setReadTimeout(timeoutMs);
            int code = conn.getResponseCode();
            if (code != 200) {
                return failure(7, "HTTP " + code + " from places server");
            }
            String body;
            try (InputStream in = conn.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            JsonObject root = JsonParser.parseString(body).getAsJsonObject();
            JsonElement status = root.get("status");
            if (status == null || !"ok".equals(status.getAsString())) {
                return failure(8, "Places server status: " + status);
            }
            List<AutocompletePrediction> list = new ArrayList<>();
            for (JsonElement e : root.getAsJsonArray("predictions")) {
                JsonObject o = e.getAsJsonObject();
                list.add(new Prediction(o.get("place_id").getAsString(), o.get("name").getAsString(),
                        o.get("description").getAsString(), query));
            }
            return new AutocompletePredictionBuffer(new Status(0, "OK"), list);
        } catch (IOException e) {
            return failure(7, "Network error: " + e);
        } catch (RuntimeException e) { // bad JSON, or a member missing or of the wrong type
            return failure(8, "Bad places response: " + e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static AutocompletePredictionBuffer failure(int code, String message) {
        return new AutocompletePredictionBuffer(new Status(code, message), Collections.emptyList());
    }

    /**
     * Immutable, so freeze returns the prediction itself, valid after its buffer is released. It is
     * also its own one matched substring: offset 0, matchLength (0 when the name does not start with
     * the input).
     */
    private static final class Prediction implements AutocompletePrediction, AutocompletePrediction.Substring {
        private final String placeId, name, description, secondary;
        private final int matchLength;

        Prediction(String placeId, String name, String description, String input) {
            this.placeId = placeId;
            this.name = name;
            this.description = description;
            String prefix = name + ", ";
            secondary = description.startsWith(prefix) ? description.substring(prefix.length()) : "";
            matchLength = name.regionMatches(true, 0, input, 0, input.length()) ? input.length() : 0;
        }

        @Override public Object freeze() { return this; }

        @Override public CharSequence getFullText(CharacterStyle style) { return styled(description, style); }

        @Override public CharSequence getPrimaryText(CharacterStyle style) { return styled(name, style); }

        // The match lies in the name, so no style here.
        @Override public CharSequence getSecondaryText(CharacterStyle style) { return secondary; }

        private CharSequence styled(String text, CharacterStyle style) {
            if (style == null || matchLength == 0) {
                return text;
            }
            SpannableString s = new SpannableString(text);
            s.setSpan(CharacterStyle.wrap(style), 0, Math.min(matchLength, text.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            return s;
        }

        @Override public String getDescription() { return description; }

        @Override public List<? extends Substring> getMatchedSubstrings() {
            return matchLength > 0 ? Collections.singletonList(this) : Collections.emptyList();
        }

        @Override public int getOffset() { return 0; }

        @Override public int getLength() { return matchLength; }

        @Override public String getPlaceId() { return placeId; }

        @Override public List<Integer> getPlaceTypes() { return Collections.emptyList(); } // the server gives none

        @Override public boolean isDataValid() { return true; }
    }
}
