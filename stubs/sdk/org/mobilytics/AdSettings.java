// Stand-in for the mobilytics ad SDK (not served): settings are ignored.
package org.mobilytics;

import android.content.Context;

public class AdSettings {

    public static void setEnabled(Context context, boolean enabled) {
    }

    public static void setAutoLoad(Context context, boolean autoLoad) {
    }
}
