// Stand-in for the staticads ad SDK's setup (not served): no ads are loaded.
package com.staticads.lib;

import android.app.Application;

import java.util.List;

public class AdManager {

    public static void init(List<String> bannerPlacements, List<String> interstitialPlacements, Application application) {
    }
}
