// Stand-in for the mobilytics ad SDK (not served).
package org.mobilytics.ads;

public interface InitListener {
    void onInitialized(int code);

    void onInitError(String message);
}
