/*
 * Stand-in for Google Play's in-app billing service (AIDL interface, version 3), which can't be had
 * here. It holds only the members BillingHelper calls and answers as a store where nothing was
 * bought: nothing is owned, and every purchase is refused as billing unavailable (3). asInterface
 * hands out this store for whatever binder the binding gave. Only a test's own call to
 * Stub.setOwned marks a product owned.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
            throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    class Stub extends Binder implements IInAppBillingService {
        private static final ArrayList<String> ownedSkus = new ArrayList<>();

        /**
         * For tests only.
         */
        public static void setOwned(String sku, boolean owned) {
            ownedSkus.remove(sku);
            if (owned) ownedSkus.add(sku);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            return new Stub();
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Always 0, meaning billing is supported, for any version or type in this stub; the
            // real service can refuse an unsupported version or type.
            return 0;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 3);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", 0);
            // Only product ids are listed, and type and token are ignored; the real service also
            // returns purchase data and signature lists.
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>(ownedSkus));
            return bundle;
        }
    }
}
