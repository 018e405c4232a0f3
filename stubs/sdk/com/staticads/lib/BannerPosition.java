// Stand-in for the staticads ad SDK (not served).
package com.staticads.lib;

public enum BannerPosition {
    BOTTOM
}
