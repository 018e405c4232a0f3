// Stand-in for the mobilytics analytics switch (not served): nothing is sent.
package org.mobilytics;

import android.content.Context;

public class Analytics {

    public static void setEnabled(Context context, boolean enabled) {
    }
}
