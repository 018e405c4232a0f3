/*
 * Wraps Play's in-app billing service for subscriptions. startSetup binds the service and, once
 * connected, sets setupDone only when subscriptions are supported. queryInventoryAsync and
 * launchPurchaseFlow both need that flag and claim a single async slot through flagStartAsync,
 * failing with IabAsyncInProgressException while another operation holds it. The inventory query
 * frees the slot on its worker thread. The purchase flow keeps the slot until handleActivityResult
 * matches the stored request code, verifies the signature and builds a PurchaseInfo. dispose
 * unbinds the service and clears the pending listener, which also mutes late inventory results.
 */
package com.valtavo.app.billing.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Talks to Play's in-app billing service: setup, the owned subscriptions and the purchase flow.
 * Purchases are accepted only with a valid signature under the public key given; one asynchronous
 * operation runs at a time.
 */
public class IabHelper {
    /**
     * Play's success code. The helper's own codes below are negative, so they never collide with
     * Play's non-negative response codes.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;
    static final int API_VERSION = 3;
    static final String ITEM_TYPE_SUBS = "subs";

    /**
     * Indexed directly by Play's response code: entry n reads "n:..." for n from 0 to 8.
     */
    static final String[] RESPONSE_MESSAGES = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
            + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
    /**
     * Entry 0 is OK and entry k belongs to helper code -1000-k, the layout that
     * getResponseDescription relies on.
     */
    static final String[] HELPER_MESSAGES = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
            + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
            + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error/-1009:Subscriptions not available/"
            + "-1010:Invalid consumption attempt").split("/");

    public interface OnSetupFinishedListener {
        void onSetupFinished(IabResult result);
    }

    /**
     * The inventory is delivered even on failure, possibly partly filled.
     */
    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    /**
     * The purchase is null whenever the result is not OK.
     */
    public interface OnPurchaseFinishedListener {
        void onPurchaseFinished(IabResult result, PurchaseInfo purchase);
    }

    /**
     * Thrown by flagStartAsync when a second operation starts while one is still pending.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Holds the application context, so the helper does not keep the caller's activity alive.
     */
    Context context;
    String signatureBase64;
    boolean debugLog = false;
    /**
     * Set only in onServiceConnected when subscriptions are supported and cleared by dispose;
     * posted inventory results check it again before delivery.
     */
    boolean setupDone = false;
    /**
     * Changed only through the synchronized start and end methods, because the inventory query
     * ends on a worker thread.
     */
    boolean asyncInProgress = false;
    String asyncOperation = "";
    IInAppBillingService service;
    ServiceConnection serviceConn;
    /**
     * Request code of the pending purchase flow; handleActivityResult ignores results that carry
     * any other code.
     */
    int requestCode;
    /**
     * Remembered so that the PurchaseInfo built from the activity result carries the type that was
     * passed to launchPurchaseFlow.
     */
    String purchasingItemType;
    /**
     * Non-null only while a purchase flow waits for its result; handleActivityResult treats null
     * as no pending purchase.
     */
    OnPurchaseFinishedListener purchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        context = ctx.getApplicationContext();
        signatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /**
     * Binds Play's billing service and checks that subscriptions are supported.
     */
    public void startSetup(final OnSetupFinishedListener listener) {
        // The callback is kept in serviceConn so that dispose can unbind it.
        serviceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try {
                    // Asks whether API version 3 supports subscriptions for this package; any
                    // non-zero answer leaves setupDone false.
                    int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS);
                    if (response == BILLING_RESPONSE_RESULT_OK) {
                        setupDone = true;
                        result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful.");
                    } else {
                        result = new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE, "Subscriptions not available.");
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing.");
                }
                if (listener != null) {
                    listener.onSetupFinished(result);
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        // Setting the package restricts the bind to Play's billing service.
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When bindService returns false, no connection callback will follow, so the listener is
        // told at once with code 3, which getResponseDescription renders as "3:Billing
        // Unavailable".
        if (!context.bindService(intent, serviceConn, Context.BIND_AUTO_CREATE) && listener != null) {
            listener.onSetupFinished(new IabResult(3, "Billing service unavailable on device."));
        }
    }

    public void dispose() {
        setupDone = false;
        if (serviceConn != null && service != null) {
            context.unbindService(serviceConn);
        }
        serviceConn = null;
        service = null;
        // With setupDone false and no purchase listener, an inventory result still in flight is
        // dropped and handleActivityResult returns false.
        purchaseListener = null;
    }

    /**
     * Queries the owned subscriptions off the main thread and reports them on the calling thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Runs before flagStartAsync, so a helper that is not set up throws IllegalStateException
        // without taking the async slot.
        checkSetupDone();
        flagStartAsync("refresh inventory");
        // Created on the calling thread, which therefore needs a Looper; the result is posted back
        // to that thread.
        final Handler handler = new Handler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Inventory inventory = new Inventory();
                IabResult queried;
                try {
                    queried = queryPurchases(inventory);
                } catch (RemoteException e) {
                    queried = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                final IabResult result = queried;
                // The slot is freed before the result is posted, so the listener itself may start
                // a new operation.
                flagEndAsync();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Checked again at delivery, so a dispose between the query and the
                        // delivery drops the result.
                        if (setupDone && listener != null) {
                            listener.onQueryInventoryFinished(result, inventory);
                        }
                    }
                });
            }
        }).start();
    }

    IabResult queryPurchases(Inventory inventory) throws RemoteException {
        // The null continuation token requests the first page of owned subscriptions.
        Bundle owned = service.getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_SUBS, null);
        int response = owned.getInt("RESPONSE_CODE");
        if (response != BILLING_RESPONSE_RESULT_OK) {
            // Play's own code is passed through; for example 6 later reads as "6:Error".
            return new IabResult(response, "Error refreshing inventory (querying owned items).");
        }
        ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
        ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
        if (data == null || signatures == null) {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
        }
        for (int i = 0; i < data.size(); i++) {
            // A purchase whose signature fails is logged and left out, and the result can still be
            // OK with fewer purchases.
            if (!verifyPurchase(signatureBase64, data.get(i), signatures.get(i))) {
                Timber.e("Purchase signature verification FAILED for " + data.get(i));
                continue;
            }
            try {
                inventory.addPurchase(new PurchaseInfo(ITEM_TYPE_SUBS, data.get(i), signatures.get(i)));
            } catch (org.json.JSONException e) {
                // A malformed entry ends the loop: purchases added before it stay in the
                // inventory, but the result is a bad response.
                return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
            }
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    /**
     * Asks Play for the buy intent and starts it; the result arrives in handleActivityResult.
     */
    public void launchPurchaseFlow(Activity act, String sku, String itemType, List<String> oldSkus, int requestCode,
                                   OnPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkSetupDone();
        flagStartAsync("launchPurchaseFlow");
        IabResult failure;
        try {
            Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt("RESPONSE_CODE");
            if (response == BILLING_RESPONSE_RESULT_OK) {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored before the intent is sent so handleActivityResult can match the result;
                // the async slot stays held until then.
                this.requestCode = requestCode;
                purchaseListener = listener;
                purchasingItemType = itemType;
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            failure = new IabResult(response, "Unable to buy item");
        } catch (IntentSender.SendIntentException e) {
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent.");
        } catch (RemoteException e) {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
        }
        // Every failure path frees the slot and reports to the listener with a null purchase.
        flagEndAsync();
        if (listener != null) {
            listener.onPurchaseFinished(failure, null);
        }
    }

    /**
     * Reads the purchase from the buy intent's result. False when the result is not for this helper.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A foreign request code, or no pending purchase, returns false and leaves the result to
        // the caller's own handling.
        if (requestCode != this.requestCode || purchaseListener == null) {
            return false;
        }
        OnPurchaseFinishedListener listener = purchaseListener;
        // Cleared before the listener runs, so a repeated result with the same code is not
        // reported twice.
        purchaseListener = null;
        flagEndAsync();
        IabResult result;
        PurchaseInfo purchase = null;
        // Missing data is checked before the result code, so a cancel without data reports a bad
        // response rather than user cancelled.
        if (data == null) {
            result = new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result");
        } else if (resultCode != Activity.RESULT_OK) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            // A missing RESPONSE_CODE extra counts as OK.
            int response = data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                result = new IabResult(response, "Problem purchasing item.");
            } else if (!verifyPurchase(signatureBase64, purchaseData, signature)) {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            } else {
                try {
                    // Uses the item type stored at launch, not one taken from the intent.
                    purchase = new PurchaseInfo(purchasingItemType, purchaseData, signature);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
                } catch (org.json.JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
                }
            }
        }
        listener.onPurchaseFinished(result, purchase);
        return true;
    }

    /**
     * Checks the SHA1withRSA signature of the data against the base64 X.509 public key; false
     * without a key.
     */
    static boolean verifyPurchase(String base64PublicKey, String data, String signature) {
        // Empty data or an empty signature also fails here, so such a purchase is never accepted.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(data) || TextUtils.isEmpty(signature)) {
            return false;
        }
        try {
            // The key is decoded and parsed on every call; a malformed key or signature lands in
            // the catch and counts as unverified.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The signed bytes are the UTF-8 encoding of the JSON string exactly as received.
            sig.update(data.getBytes("UTF-8"));
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Timber.e("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * "code:description" for Play's response codes and the helper's own negative ones.
     */
    public static String getResponseDescription(int code) {
        // For example -1001 gives index 1 and -1010 gives index 10, while -1011 falls off the
        // table and reads "-1011:Unknown IAB Helper Error".
        if (code <= IABHELPER_REMOTE_EXCEPTION) {
            int index = IABHELPER_REMOTE_EXCEPTION - code + 1;
            return index < HELPER_MESSAGES.length ? HELPER_MESSAGES[index] : code + ":Unknown IAB Helper Error";
        }
        // Codes from -1000 to -1, and those above 8, read "code:Unknown"; for example 9 gives
        // "9:Unknown".
        return code >= 0 && code < RESPONSE_MESSAGES.length ? RESPONSE_MESSAGES[code] : code + ":Unknown";
    }

    void checkSetupDone() {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up.");
        }
    }

    /**
     * Synchronized with flagEndAsync on the helper, since the end may be signalled from the
     * inventory worker thread.
     */
    synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        // Names the current holder in the message of the next rejected start.
        asyncOperation = operation;
        asyncInProgress = true;
    }

    synchronized void flagEndAsync() {
        asyncOperation = "";
        asyncInProgress = false;
    }
}
