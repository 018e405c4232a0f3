/*
 * Links the billing and subscription layers to an OpenVPN service. On create it takes the last
 * connected profile or builds one in the background from empty credentials, and records whether it
 * was launched to disconnect. On resume it starts the service if needed, then acts after a
 * one-second delay on a pending disconnect or a to_connect extra. Requests go to the service as
 * VpnMessage events on the default EventBus, and replies come back through handleMessage.
 * refreshPlans checks cached plans against the store inventory and the server while ApiRepository
 * reports the subscription unchecked, and onActivityResult handles the VPN permission answer.
 */
package com.valtavo.app.activities.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import bolts.Continuation;
import bolts.Task;

import com.blinkvpn.free.app.R;
import com.valtavo.app.billing.util.Inventory;
import com.valtavo.app.billing.util.PurchaseInfo;
import com.valtavo.app.fragments.FragmentCallbacks;
import com.valtavo.app.retrofit.api.ApiRepository;
import com.valtavo.app.retrofit.api.PrefsStore;
import com.valtavo.app.retrofit.model.Credentials;
import com.valtavo.app.retrofit.model.Plan;
import com.valtavo.app.retrofit.model.Plans;
import com.valtavo.app.retrofit.model.StatusResponse;
import com.valtavo.app.service.MessengerService;
import com.valtavo.app.service.VpnMessage;
import com.valtavo.app.vpn.VpnConfigConverter;
import com.valtavo.app.vpn.VpnUtils;

import de.blinkt.openvpn.VpnProfile;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;
import de.blinkt.openvpn.core.ProfileManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public abstract class VpnActivityAbstract extends SubscribeActivityAbstract
		implements FragmentCallbacks {
	/**
	 * Null until ProfileManager returns a saved profile or the background import in
	 * convertCredentials finishes; onActivityResult connects with whatever it holds.
	 */
	protected VpnProfile vpnProfile;
	/**
	 * Set from the launching or a new intent. disconnectAction is cleared once acted on, so a
	 * resume runs the disconnect only once per intent.
	 */
	private Intent disconnectIntent;
	private String disconnectAction;

	@Override
	public void onResume() {
		super.onResume();
		if (!OpenVPNService.isRunning()) {
			startVpnService();
		}

		if (disconnectIntent != null && disconnectAction != null) {
			// Only the disconnect action triggers work; other actions stored by onNewIntent are
			// ignored here.
			if (disconnectAction.equals("de.blinkt.openvpn.DISCONNECT_VPN")) {
				disconnectAction = null;
				// The disconnect and the access-failed callback run 1000 ms later on the main
				// looper, after the activity has resumed.
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {
						disconnectVpn();
						onAccessFailed();
					}

				}, 1000);
			}
		}

		// Started from OnBootReceiver: connect once the service can take the request.
		if (getIntent().getBooleanExtra("to_connect", false)) {
			// The extra is removed first, so a later resume with the same intent does not connect
			// again.
			getIntent().removeExtra("to_connect");
			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					startVpn();
				}

			}, 1000);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	void startVpnService() {
		startService(new Intent(this, OpenVPNService.class));
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();
		MessengerService.setActivityVisible(true);
	}

	@Override
	public void onStop() {
		super.onStop();
		MessengerService.setActivityVisible(false);
	}

	public void handleMessage(android.os.Message msg) {
		// msg.what must be a VpnMessage ordinal; any other value throws
		// ArrayIndexOutOfBoundsException. Only MSG_SHOW_ERROR_MESSAGE is handled, and its msg.obj
		// must be a String.
		VpnMessage message = VpnMessage.values()[msg.what];
		Timber.d("handleMessage %s", message.name());
		switch (message) {
			case MSG_SHOW_ERROR_MESSAGE:
				showErrorMessage((String) msg.obj);
				break;
			default:
				break;
		}
	}

	@Override
	protected void sendVpnServiceRequest(VpnMessage message) {
		Timber.d("sendVpnServiceRequest %s", message.name());
		// Delivered to whatever subscribes to VpnMessage on the default bus; nothing comes back
		// from this call.
		EventBus.getDefault().post(message);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Timber.d("onCreate()");

		// A local of the same name shadows the field. The field is set here only when a profile
		// exists; otherwise the import listener sets it later.
		VpnProfile vpnProfile = ProfileManager.getLastConnectedProfile(this);
		if (vpnProfile != null) {
			this.vpnProfile = vpnProfile;
		} else {
			convertCredentials(new Credentials());
		}

		checkIntentForDisconnect(getIntent());
	}

	void checkIntentForDisconnect(Intent intent) {
		Timber.d("checkIntentForDisconnectAction()");
		if ("de.blinkt.openvpn.DISCONNECT_VPN".equals(intent.getAction())) {
			disconnectIntent = intent;
			disconnectAction = intent.getAction();
			Timber.d("disconnectReceived = true action = %s", disconnectAction);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Timber.d("onNewIntent()");
		// Both fields take the new intent's values for any action; checkIntentForDisconnect then
		// sets them again only for the disconnect action.
		disconnectIntent = intent;
		disconnectAction = intent.getAction();
		checkIntentForDisconnect(intent);
	}

	/**
	 * Called on a background thread from refreshPlans, and makes blocking server calls. Returns
	 * true when the inventory holds a purchase for any plan, whether or not the server confirms
	 * it; a null inventory gives false. The loop stops at the first purchase the server answers ok
	 * for, and only then asks for a client info update if the account is not yet premium. Example:
	 * plans A and B, only B owned, server answers ok: result true after one verification call.
	 */
	boolean processPlans(ArrayList<Plan> plans, Inventory inventory) throws IOException {
		Timber.d("processPlans");
		boolean subscriptionValid=false;
		if (inventory != null) {
			for (Plan plan : plans) {
				PurchaseInfo purchaseInfo = inventory.getPurchase(plan.nameid);
				if (purchaseInfo != null) {
					subscriptionValid=true;
					StatusResponse status = ApiRepository.unwrapResponse(
							ApiRepository.verifySubscriptionNow(purchaseInfo.getToken(), purchaseInfo.getSku()), null);
					if (status != null && status.status.equals("ok")) {
						if (!ApiRepository.isPremium()) {
							sendVpnServiceRequest(VpnMessage.MSG_UPDATE_CLIENT_INFO);
						}
						break;
					}
				}
			}
		}
		return subscriptionValid;
	}

	@Override
	protected synchronized void refreshPlans() {

		// Does nothing when the user is not logged in or the subscription is already marked
		// checked.
		if (PrefsStore.isLoggedIn()&&!ApiRepository.isSubscriptionChecked()) {
			Task.callInBackground(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					  Plans savedList = ApiRepository.getCachedPlans();
					  // Without cached plans the result is false and the inventory is never read.
					  return savedList!=null?processPlans(savedList.plans, getInventory()):false;
				}
			}).continueWith(new Continuation<Boolean, Void>() {
					public Void then(Task<Boolean> t) throws Exception {
						// This continuation runs on the UI thread, so the error message and the
						// flag update happen there; an IOException from verification arrives as
						// the fault.
						if (t.isFaulted()) {
							showErrorMessage(t.getError().getMessage());
						} else {
								ApiRepository.setSubscriptionChecked(t.getResult());
						}
						return null;
					}
				}, Task.UI_THREAD_EXECUTOR);
		}
	}

	protected void showCancelDialog(final ConfirmCallback callback) {
		if (!isFinishing()) {
			final AlertDialog.Builder dlgCancel = new AlertDialog.Builder(this);
			dlgCancel.setTitle(R.string.title_cancel);
			dlgCancel.setMessage(R.string.cancel_connection_query);
			dlgCancel.setNegativeButton(android.R.string.no,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// callback may be null; then either button only closes the dialog.
							if (callback != null)
								callback.onConfirm(false);
						}
					});

			dlgCancel.setPositiveButton(android.R.string.yes,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (callback != null)
								callback.onConfirm(true);
						}
					});

			// Cancelling with back or an outside touch calls neither onConfirm branch.
			dlgCancel.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
				}
			});

			dlgCancel.show();
		}
	}

    /**
     * Receives true for yes and false for no from showCancelDialog.
     */
    public interface ConfirmCallback {
		void onConfirm(boolean result);
	}

	/**
	 * Saves nothing and does not call super, so no view or fragment state goes into the bundle.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	private void convertCredentials(final Credentials credentials) {
		// The import runs as a task; the profile field changes only when onProfileImported is
		// called.
		VpnConfigConverter task = new VpnConfigConverter(new VpnConfigConverter.ProfileImportListener() {
			@Override
			public void onProfileImported(VpnProfile profile) {
				VpnActivityAbstract.this.vpnProfile = profile;
			}
		}, credentials);
		task.execute();
	}

	protected abstract void onAccessFailed() ;

	protected abstract void disconnectVpn();

	protected abstract void onAccessGranted() ;

	protected abstract void loadAds();

	protected abstract void onClientInfoUpdated();

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode,resultCode,data);
		// Request code 70 is taken as the answer to the VPN permission request; other codes get
		// only the parent's billing handling.
		if (requestCode==70) {
			if (resultCode == Activity.RESULT_OK) {
				VpnUtils.connectVpn(null,vpnProfile,this);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				// The user declined the VPN permission
				VpnStatus.updateStateString("USER_VPN_PERMISSION_CANCELLED",
						"", R.string.state_user_vpn_permission_cancelled,
						VpnStatus.ConnectionStatus.LEVEL_NOTCONNECTED);
				stopVpn();
			}
		}
	}

	public void requestServerUpdate() {
		// Asks the service over the bus to refresh its server list.
		sendVpnServiceRequest(VpnMessage.MSG_UPDATE_SERVERS);
	}
}
