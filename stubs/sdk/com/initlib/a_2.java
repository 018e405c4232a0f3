// Stand-in for the initlib revenue reporter (not served): nothing is sent.
package com.initlib;

import android.app.Activity;

public class a_2 {
    private static final a_2 instance = new a_2();

    public static a_2 a(Activity activity) {
        return instance;
    }

    public void a(String sku, String currency, long amountMicros) {
    }
}
