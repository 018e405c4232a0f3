// Stand-in for the initlib revenue reporter (not served): nothing is sent.
package com.initlib;

import android.app.Activity;

public class RevenueReporter {
    private static final RevenueReporter instance = new RevenueReporter();

    public static RevenueReporter getInstance(Activity activity) {
        return instance;
    }

    public void reportPurchase(String sku, String currency, long amountMicros) {
    }
}
