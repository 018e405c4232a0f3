// Stand-in for the OffersRing app wall SDK (not served).
package com.orsdk.offersrings.appwall;

public interface AppWallErrorListener {
    void onError(Throwable throwable);
}
