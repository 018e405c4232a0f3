// Stand-in for the mobilytics analytics switch (not served): nothing is sent.
package org.mobilytics;

import android.content.Context;

public class a_2 {

    public static void b(Context context, boolean enabled) {
    }
}
