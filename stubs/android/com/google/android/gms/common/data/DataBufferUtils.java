// Stand-in for Google Play services' DataBufferUtils: copies frozen predictions out of a buffer, then closes it.
package com.google.android.gms.common.data;

import com.google.android.gms.location.places.AutocompletePrediction;
import com.google.android.gms.location.places.AutocompletePredictionBuffer;

import java.util.ArrayList;

public final class DataBufferUtils {
    private DataBufferUtils() {}

    public static ArrayList<AutocompletePrediction> freezeAndClose(AutocompletePredictionBuffer buffer) {
        ArrayList<AutocompletePrediction> out = new ArrayList<>();
        for (AutocompletePrediction p : buffer) {
            Object frozen = p.freeze();
            out.add(frozen instanceof AutocompletePrediction ? (AutocompletePrediction) frozen : p);
        }
        buffer.close();
        return out;
    }
}
