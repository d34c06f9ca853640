// Stand-in for Crashlytics Answers: logs custom events with android.util.Log instead of sending them.
package com.crashlytics.android.answers;

import android.util.Log;

public class Answers {
    private static final Answers INSTANCE = new Answers();

    private Answers() {}

    public static Answers getInstance() { return INSTANCE; }

    public void logCustom(CustomEvent event) { Log.i("Answers", "logCustom: " + event); }
}
