package com.valtavo.app.retrofit.callback;

/**
 * Success callback without a value, beside the inherited onError.
 */
public interface PurchaseCallback extends BaseCallback {
    void onPurchaseRegistered();
}
