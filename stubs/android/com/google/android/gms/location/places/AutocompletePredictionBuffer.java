// Stand-in for Google Play services' AutocompletePredictionBuffer: the status and predictions of one query.
package com.google.android.gms.location.places;

import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AutocompletePredictionBuffer implements Iterable<AutocompletePrediction> {
    private final Status status;
    private final List<AutocompletePrediction> predictions;

    AutocompletePredictionBuffer(Status status, List<AutocompletePrediction> predictions) {
        this.status = status;
        this.predictions = new ArrayList<>(predictions);
    }

    public Status getStatus() { return status; }

    public int getCount() { return predictions.size(); }

    public AutocompletePrediction get(int position) { return predictions.get(position); }

    @Override public Iterator<AutocompletePrediction> iterator() { return predictions.iterator(); }

    /** Empties the buffer; predictions taken out of it stay usable. */
    public void release() { predictions.clear(); }

    public void close() { release(); }
}
