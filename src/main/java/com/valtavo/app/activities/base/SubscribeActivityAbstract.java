/*
 * Turns a completed store purchase into a plan registration on the server. The parent's billing
 * callbacks arrive here as onInventoryLoaded, onQueryError and onPurchaseCompleted. A purchase
 * goes to registerPurchase, which shows the shared progressDialog and sends the purchase and
 * package id to ApiRepository, with this class as the PurchaseCallback for the answer. Success
 * dismisses the dialog, asks the VPN service to refresh client info and restarts the app; failure
 * dismisses it and offers a retry dialog. Subclasses decide how service requests are sent and how
 * plans are refreshed.
 */
package com.valtavo.app.activities.base;

import timber.log.Timber;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;

import com.blinkvpn.free.app.R;
import com.initlib.RevenueReporter;
import com.valtavo.app.billing.util.PurchaseInfo;
import com.valtavo.app.config.AppRestarter;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.callback.PurchaseCallback;
import com.valtavo.app.service.VpnMessage;

public abstract class SubscribeActivityAbstract extends BillingActivityAbstract
		implements PurchaseCallback {
	protected ProgressDialog progressDialog = null;

	/**
	 * -1 means the value has not yet been read from PrefsStore; getPackageId loads it lazily.
	 */
	int packageId = -1;

	@Override
	protected void onPause() {
		super.onPause();
		if (progressDialog != null)
			progressDialog.dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created once here and reused by every registration attempt and retry; the indeterminate
		// spinner style shows no progress number.
		progressDialog = new ProgressDialog(this);

		progressDialog.setIndeterminate(true);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	}

	@Override
	public void onInventoryLoaded() {
		// Plans are refreshed first, then subclasses are told so they can update the UI.
		refreshPlans();
		onPlansRefreshed();
	}

	@Override
	public void onQueryError(String error) {
		// Handled like a registration failure: code 0, the spinner dismissed and a retry offered
		// for the current purchase. onPlansRefreshed still runs, so the UI updates even when the
		// query fails.
		onError(0, error);
		onPlansRefreshed();
	}

	@Override
	public void onPurchaseCompleted(PurchaseInfo currentPurchase) {
		registerPurchase(currentPurchase);
	}

	@Override
	public void logError(String text) {
		Timber.e(text);
	}

	protected abstract void sendVpnServiceRequest(VpnMessage message);

	protected abstract void onPlansRefreshed();

	protected abstract void refreshPlans();

	void registerPurchase(final PurchaseInfo purchase) {
        // UI work is posted to the main thread, so the dialog is only touched there whichever
        // thread calls this; the server request below starts without waiting for it.
        runOnUiThread(new Runnable() {
			@Override
			public void run() {
				RevenueReporter.getInstance(SubscribeActivityAbstract.this).reportPurchase(purchase.getSku(), "", 0);

				progressDialog.setMessage(getString(R.string.purchuase_reg));
				progressDialog.show();
			}
        });

		// The answer comes back through onPurchaseRegistered or onError in this class.
		ApiRepository.buyPlanAsync(purchase, getPackageId(), this);
	}

    @Override
    public void onPurchaseRegistered() {
		progressDialog.dismiss();
		sendVpnServiceRequest(VpnMessage.MSG_UPDATE_CLIENT_INFO);
		PrefsStore.putBoolean("EMAIL_DLG_SHOW", true);
		showErrorMessage(getString(R.string.client_info_updated));
		restartAfterDelay();
    }

	@Override
	public void onError(int code, String error) {
		progressDialog.dismiss();
        // A retry re-sends the purchase that the parent's purchase listener stored, not an
        // argument from an earlier call.
        showRetryDialog(getCurrentPurchase());
	}

	protected void restartAfterDelay() {
		// Cached client data is cleared at once; the restart is posted 1000 ms later on the
		// calling thread's looper.
		ApiRepository.clearClientCache();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				AppRestarter.restart(SubscribeActivityAbstract.this);
			}
		}, 1000);
	}

	public void showRetryDialog(final PurchaseInfo purchase) {
		if (!isFinishing()) {
			final AlertDialog.Builder dlgCancel = new AlertDialog.Builder(this);
			dlgCancel.setTitle(getString(R.string.purchase_registr_process_failed));
			dlgCancel.setMessage(getString(R.string.purchase_reg_try_again));
			dlgCancel.setCancelable(true);

			dlgCancel.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});

			dlgCancel.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Runs the whole registration again, including the progress dialog and
							// the server call.
							registerPurchase(purchase);
							dialog.dismiss();
						}
					});

			AlertDialog pauseDialog = dlgCancel.create();
			pauseDialog.show();
		}
	}

	public int getPackageId() {
		// Example: on the first call the field is -1, so the stored value, say 5, is read and
		// cached, and later calls return 5 without reading prefs. A stored -1 would be read again
		// on every call.
		if (packageId == -1) {
			packageId = PrefsStore.getInt("packageId");
		}
		return packageId;
	}

	public void setPackageId(int packageId) {
		// Writes the preference and the field together, so getPackageId stays consistent with what
		// is stored.
		PrefsStore.putInt("packageId", packageId);
		this.packageId = packageId;
	}

    @Override
    public void onStart() {
		super.onStart();
		// Each start asks the VPN service for fresh client info.
		sendVpnServiceRequest(VpnMessage.MSG_UPDATE_CLIENT_INFO);
    }
}
