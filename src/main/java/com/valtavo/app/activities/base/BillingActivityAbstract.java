package com.valtavo.app.activities.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.PurchaseEvent;
import com.initlib.RevenueReporter;
import com.valtavo.app.activities.views.BillingView;
import com.valtavo.app.billing.util.IabBroadcastReceiver;
import com.valtavo.app.billing.util.IabHelper;
import com.valtavo.app.billing.util.IabResult;
import com.valtavo.app.billing.util.Inventory;
import com.valtavo.app.billing.util.PurchaseInfo;
import com.valtavo.app.config.CryptoUtils;
import com.valtavo.app.retrofit.api.PrefsStore;

import timber.log.Timber;

import org.mobilytics.events.EventReporter;

public abstract class BillingActivityAbstract extends AppCompatActivity
		implements BillingView, IabBroadcastReceiver.Listener {
    public static final String TAG = BillingActivityAbstract.class
            .getSimpleName();
	PurchaseInfo currentPurchase;
	// The helper object
	IabHelper iabHelper;
	// Provides purchase notification while this app is running
	IabBroadcastReceiver broadcastReceiver;
	Inventory inventory;
	IabHelper.OnPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnPurchaseFinishedListener() {
		@Override
		public void onPurchaseFinished(IabResult result, PurchaseInfo purchase) {
			Timber.d("Purchase finished: " + result + ", purchase: " + purchase);

			if (result.isFailure()) {
				showError("Error purchasing: " + result);
				logPurchase(purchase, false);
				return;
			}
			if (!verifyPurchase(purchase)) {
				showError("Error purchasing. Authenticity verification failed.");
				logPurchase(purchase, false);
				return;
			}

			Timber.d("Purchase successful.");

			Timber.d("subscription purchased.");
			currentPurchase = purchase;
			onPurchaseCompleted(purchase);
			logPurchase(purchase, true);

			// report the completed purchase to the analytics libraries
            new EventReporter().sendEvent(900, purchase.getSku(), null, null, BillingActivityAbstract.this);
			switch (purchase.getSku()) {
				case "gold_premium":
					RevenueReporter.getInstance(BillingActivityAbstract.this).reportPurchase(purchase.getSku(), "USD", 34440000);
					break;
				case "premium":
					RevenueReporter.getInstance(BillingActivityAbstract.this).reportPurchase(purchase.getSku(), "USD", 6420000);
					break;
				case "premium_test":
					RevenueReporter.getInstance(BillingActivityAbstract.this).reportPurchase(purchase.getSku(), "USD", 5990000);
					break;
				case "super_premium":
					RevenueReporter.getInstance(BillingActivityAbstract.this).reportPurchase(purchase.getSku(), "USD", 59880000);
					break;
				default:
					break;
			}
		}
	};
	// Listener that's called when we finish querying the items and subscriptions we
	// own
	IabHelper.QueryInventoryFinishedListener queryInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

			Timber.d("Query inventory finished.");


			if (result.isFailure()) {
				onQueryError(result.getMessage());
				return;
			}

            BillingActivityAbstract.this.inventory = inventory;
            onInventoryLoaded();


		}
    };
	// Callback for when setup process finishes
	IabHelper.OnSetupFinishedListener setupFinishedListener = new IabHelper.OnSetupFinishedListener() {
		@Override
		public void onSetupFinished(IabResult result) {
			Timber.d("Setup finished.");

			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				Timber.d("Oh noes, there was a problem");
				showError("Problem setting up in-app billing: " + result);
				return;
			}

			// Have we been disposed of in the meantime? If so, quit.
			if (iabHelper == null) {
				return;
			}

			registerBroadcastAndQuery();
		}
	};

	private void logPurchase(PurchaseInfo purchase, boolean success) {
		try {
			Answers.getInstance().logPurchase(new PurchaseEvent()
							.putItemId(purchase.getSku())
							.putOrderId(purchase.getOrderId())
							.putCurrency(PrefsStore.getCurrency())
							.putSuccess(success)
			);
		} catch (Exception e) {
			Timber.d(e);
		}
	}

	protected Inventory getInventory() {
		return inventory;
	}

	void  showError(final String errorMessage) {
		Timber.e("**** TrivialDrive Error: " + errorMessage);
		logError(errorMessage);
	}

	void registerBroadcastAndQuery() {
		broadcastReceiver = new IabBroadcastReceiver(BillingActivityAbstract.this);
		IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
		registerReceiver(broadcastReceiver, broadcastFilter);

		// IAB is fully set up. Now, let's get an inventory of stuff we own.
		Timber.d("Setup successful. Querying inventory.");
		try {
			iabHelper.queryInventoryAsync(this.queryInventoryListener);
        } catch (Exception e) {
			Timber.d("Error querying inventory. Another async operation in progress.");
		}
	}

	protected PurchaseInfo getCurrentPurchase() {
		return currentPurchase;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (broadcastReceiver != null) {
			unregisterReceiver(broadcastReceiver);
		}

		Timber.d("Destroying helper.");
		if (iabHelper != null) {
			iabHelper.dispose();
			iabHelper = null;
		}
	}

    public abstract void showErrorMessage(String message);

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String base64EncodedPublicKey = CryptoUtils.xorEncode(CryptoUtils.readAssetText(this));

		// Create the helper, passing it our context and the public key to verify signatures with
		Timber.d("Creating IAB helper.");
		iabHelper = new IabHelper(this, base64EncodedPublicKey);

		// debug logging stays off
		iabHelper.enableDebugLogging(false);

		Timber.d("Starting setup.");
		iabHelper.startSetup(setupFinishedListener);

	}

    boolean verifyPurchase(PurchaseInfo purchase) {
		String payload = purchase.getDeveloperPayload();
		/*
		 * TODO: verify that the developer payload of the purchase is correct. It will be
		 * the same one that you sent when initiating the purchase.
		 *
		 * WARNING: Locally generating a random string when starting a purchase and
		 * verifying it here might seem like a good approach, but this will fail in the
		 * case where the user purchases an item on one device and then uses your app on
		 * a different device, because on the other device you will not have access to the
		 * random string you originally generated.
		 *
		 * So a good developer payload has these characteristics:
		 *
		 * 1. If two different users purchase an item, the payload is different between
		 * them, so that one user's purchase can't be replayed to another user.
		 *
		 * 2. The payload must be such that you can verify it even when the app wasn't
		 * the one who initiated the purchase flow (so that items purchased by the user
		 * on one device work on other devices owned by the user).
		 *
		 * Using your own server to store and verify developer payloads across app
		 * installations is recommended.
		 */
		return true;
	}

	@Override
	public void onReceived() {
        Timber.d("Received broadcast notification. Querying inventory.");

        try {
            iabHelper.queryInventoryAsync(queryInventoryListener);
        } catch (Exception e) {
            showError("Error querying inventory. Another async operation in progress.");
        }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Timber.d("onActivityResult(" + requestCode + "," + resultCode + "," + data);

		// Pass on the activity result to the helper for handling
		if (iabHelper==null) {
			return;
		}
		if (!iabHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		} else {
			Timber.d("onActivityResult handled by IABUtil.");
		}
    }

	public void launchPurchaseFlow(final String sku) {
		/* TODO: for security, generate your payload here for verification. See the comments on
		 *        verifyPurchase() for more info. An empty string is used here,
		 *        but on a production app you should carefully generate this. */
		String payload = "";

		// Launch the subscription purchase flow. We will be notified of completion via
		// the purchaseFinishedListener
		boolean error = true;
		if (iabHelper!=null && iabHelper.isSetupDone()) {
			Timber.d("Launching purchase flow for gas subscription.");
			try {
				iabHelper.launchPurchaseFlow(this, sku, "subs", null, 10001, purchaseFinishedListener, payload);
				error = false;
			} catch (IabHelper.IabAsyncInProgressException ignore) {
            }
        }

        if (error) {
			showError("Error launching purchase flow. Another async operation in progress.");
		}
	}
}
