// Stand-in for the mobilytics event reporter (not served): events are dropped.
package org.mobilytics.events;

import android.app.Activity;

public class EventReporter {

    public void sendEvent(int type, String name, String value, String extra, Activity activity) {
    }
}
