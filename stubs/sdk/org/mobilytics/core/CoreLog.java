// Stand-in for the mobilytics SDK's logger (not served).
package org.mobilytics.core;

import android.util.Log;

public class CoreLog {

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }
}
