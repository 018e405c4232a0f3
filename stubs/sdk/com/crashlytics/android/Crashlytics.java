// Stand-in for the Crashlytics crash reporter (not served): a report is written to the local log,
// nothing is sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    public static void log(String message) {
        Log.e("Crashlytics", "crash report: " + message);
    }
}
