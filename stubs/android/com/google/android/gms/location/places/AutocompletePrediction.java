// Stand-in for Google Play services' AutocompletePrediction: one suggested place and where the query matched it.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

import java.util.List;

public interface AutocompletePrediction {
    /** A copy valid after the buffer is released (null or the prediction itself also do). */
    Object freeze();

    /** The text with a copy of style over each matched substring; style null gives plain text. */
    CharSequence getFullText(CharacterStyle style);
    CharSequence getPrimaryText(CharacterStyle style);
    CharSequence getSecondaryText(CharacterStyle style);
    String getDescription();
    /** Offsets into the full text. */
    List<? extends Substring> getMatchedSubstrings();
    String getPlaceId();
    List<Integer> getPlaceTypes();
    boolean isDataValid();

    interface Substring {
        int getOffset();
        int getLength();
    }
}
