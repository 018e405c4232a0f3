// Stand-in for the initlib analytics SDK (not served): starts nothing.
package com.initlib;

import android.content.Context;

public class Initializer {
    private static final Initializer instance = new Initializer();

    public static Initializer getInstance(Context context) {
        return instance;
    }

    public void start() {
    }
}
