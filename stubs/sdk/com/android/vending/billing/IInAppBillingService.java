// Stand-in for Google Play's in-app billing service (a store and billing host, not rebuilt). It is
// what IabHelper reaches through bindService: billing is supported, nothing is owned and a purchase
// is not completed (the user cancelled). Only a test's own call adds an owned purchase.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    abstract class Stub {
        public static IInAppBillingService asInterface(IBinder binder) {
            return PlayStore.INSTANCE;
        }
    }

    class PlayStore implements IInAppBillingService {
        static final PlayStore INSTANCE = new PlayStore();
        private final ArrayList<String> ownedData = new ArrayList<>();
        private final ArrayList<String> ownedSignatures = new ArrayList<>();

        /**
         * For tests only: the account owns this purchase (Play's JSON purchase data).
         */
        public static void addOwnedPurchase(String purchaseData, String signature) {
            INSTANCE.ownedData.add(purchaseData);
            INSTANCE.ownedSignatures.add(signature);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 1);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(ownedData));
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(ownedSignatures));
            return bundle;
        }
    }
}
