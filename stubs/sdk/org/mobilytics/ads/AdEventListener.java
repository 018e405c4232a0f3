// Stand-in for the mobilytics ad SDK (not served).
package org.mobilytics.ads;

public interface AdEventListener {
    void onStart();

    void onAdError(String message);

    void onAdComplete();

    void onAdClose();

    void onAdClick();
}
