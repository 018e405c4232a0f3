/*
 * Callbacks the billing base activity calls for loaded inventory, query failures, completed
 * purchases and errors.
 */
package com.valtavo.app.activities.views;

import com.valtavo.app.billing.util.PurchaseInfo;

public interface BillingView {
	void onInventoryLoaded();

	void onQueryError(String error);

	void onPurchaseCompleted(PurchaseInfo currentPurchase);

    void logError(String s);
}
