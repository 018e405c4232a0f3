// Stand-in for the staticads ad SDK (not served): no ad is ever shown; it only keeps what was asked
// of it (ads on or off, the banner placement, the interstitials asked for).
package com.staticads.lib;

import android.app.Activity;

public class AdsManager {
    static boolean enabled = true;
    static String bannerPlacement;
    static int interstitialRequests;

    public static void init(Activity activity) {
    }

    public static void showBanner(Activity activity, String placement, BannerPosition position) {
        bannerPlacement = placement;
    }

    public static void showInterstitial(String placement) {
        if (enabled) {
            interstitialRequests++;
        }
    }

    public static void onStart(Activity activity) {
    }

    public static void onStop(Activity activity) {
    }

    public static void onDestroy(Activity activity) {
    }

    public static void enableAds() {
        enabled = true;
    }

    public static void disableAds() {
        enabled = false;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static String getBannerPlacement() {
        return bannerPlacement;
    }

    public static int getInterstitialRequests() {
        return interstitialRequests;
    }
}
