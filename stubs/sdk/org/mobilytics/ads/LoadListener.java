// Stand-in for the mobilytics ad SDK (not served).
package org.mobilytics.ads;

public interface LoadListener {
    void onLoaded(int code);

    void onLoadError(String message);

    void onFailed(int code, String message);
}
