// Stand-in for the mobilytics ad controller (not served): it has no ads, so init and load answer
// with "not available" and no ad is ever ready.
package org.mobilytics.ads;

import android.app.Activity;

public class AdsController {
    private static final AdsController instance = new AdsController();

    public static AdsController getInstance() {
        return instance;
    }

    public void init(Activity activity, InitListener listener) {
        listener.onInitError("ads not available");
    }

    public void loadAd(Activity activity, LoadListener listener) {
        listener.onFailed(0, "no ad available");
    }

    public void setAdEventListener(AdEventListener listener) {
    }

    public boolean isAdReady() {
        return false;
    }

    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onStart(Activity activity) {
    }

    public void onStop(Activity activity) {
    }
}
