// Stand-in for the OffersRing app wall SDK (not served): it has no walls, so showing fails and
// loading answers with an error.
package com.orsdk.offersrings.core;

import android.app.Activity;
import android.content.Context;

import com.orsdk.offersrings.appwall.AppWallErrorListener;
import com.orsdk.offersrings.appwall.AppWallLoadListener;
import com.orsdk.offersrings.appwall.style.AppWallStyleBuilder;

public class OffersRing {

    public OffersRing(String appId, Context context) {
    }

    public void setDebug(boolean debug) {
    }

    public void setupFirstAppWall(Activity activity, AppWallStyleBuilder style, AppWallErrorListener listener) {
    }

    public void setupSecondAppWall(Activity activity, AppWallStyleBuilder style, AppWallErrorListener listener) {
    }

    public boolean showFirstAppWall() {
        return false;
    }

    public boolean showSecondAppWall() {
        return false;
    }

    public void loadFirstAppWall(Context context, AppWallLoadListener listener) {
        listener.onError(new Exception("App wall not available"));
    }

    public void loadSecondAppWall(Context context, AppWallLoadListener listener) {
        listener.onError(new Exception("App wall not available"));
    }
}
