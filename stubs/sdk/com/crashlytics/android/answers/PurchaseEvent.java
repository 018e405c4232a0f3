// Stand-in for the Answers purchase event (not served): holds the values the app sets.
package com.crashlytics.android.answers;

import java.util.Currency;

public class PurchaseEvent {
    String sku;
    String orderId;
    Currency currency;
    boolean success;

    public PurchaseEvent putItemId(String sku) {
        this.sku = sku;
        return this;
    }

    public PurchaseEvent putOrderId(String orderId) {
        this.orderId = orderId;
        return this;
    }

    public PurchaseEvent putCurrency(Currency currency) {
        this.currency = currency;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }
}
