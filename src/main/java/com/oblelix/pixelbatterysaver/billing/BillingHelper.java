/*
 * Talks to the store's in-app billing service through its bound interface. startSetup binds and
 * reports through its listener whether billing is supported; service is set when the binding
 * connects and cleared when it drops. isOwned and launchPurchaseFlow go through connected(), which
 * fails while service is null. The purchase screen's answer comes back to an activity, which
 * passes it to the static handlePurchaseResult, and dispose unbinds. Results carry the store's
 * numeric response codes, which getResponseCodeDescription turns into text.
 */
package com.oblelix.pixelbatterysaver.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Connection to Google Play's in-app billing service, version 3, for in-app items.
 */
public class BillingHelper {
    /**
     * Version passed on every call to the billing interface.
     */
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";

    private final Context context;
    private IInAppBillingService service;
    private ServiceConnection connection;

    public interface SetupListener {
        void onSetupFinished(BillingResult result);
    }

    public BillingHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Text for a response code; a code outside 0 to 8 gives "Unknown response" followed by the
     * number.
     */
    public static String getResponseCodeDescription(int code) {
        switch (code) {
            case 0: return "OK";
            case 1: return "User canceled";
            case 2: return "Network connection is down";
            case 3: return "Billing is unavailable for this version or account";
            case 4: return "Item is unavailable";
            case 5: return "Invalid arguments to the billing service";
            case 6: return "Fatal error";
            case 7: return "Item is already owned";
            case 8: return "Item is not owned";
            default: return "Unknown response " + code;
        }
    }

    /**
     * Single gate for every call that needs the binding, turning a missing connection into a
     * BillingException that each caller maps to its own result.
     */
    private IInAppBillingService connected() throws BillingException {
        if (service == null) throw new BillingException("Billing service is not connected");
        return service;
    }

    /**
     * Binds Play's service; the listener hears whether in-app billing is supported.
     */
    public void startSetup(final SetupListener listener) {
        connection = new ServiceConnection() {
            // Runs once the binding is up; the support check answers with a response code, and a
            // failed remote call is reported as 6, fatal error.
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                service = IInAppBillingService.Stub.asInterface(binder);
                int response;
                try {
                    response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
                } catch (RemoteException e) {
                    response = 6;
                }
                listener.onSetupFinished(new BillingResult(response, null));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // Calls through connected() fail from here on until a new setup connects.
                service = null;
            }
        };
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        intent.setPackage("com.android.vending");
        // When the bind can't start, the listener hears code 3 at once on this thread; otherwise
        // it hears later, from onServiceConnected.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            connection = null;
            listener.onSetupFinished(new BillingResult(3, "Billing service is missing"));
        }
    }

    /**
     * Any failure to ask counts as not owned.
     */
    public boolean isOwned(String sku) {
        try {
            Bundle owned = connected().getPurchases(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP, null);
            List<String> skus = owned.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            // Owned only when the answer is OK and its item list names sku; a missing list counts
            // as not owned.
            return owned.getInt("RESPONSE_CODE") == 0 && skus != null && skus.contains(sku);
        } catch (BillingException | RemoteException e) {
            return false;
        }
    }

    /**
     * Starts Play's purchase screen, whose answer comes to the activity's onActivityResult with
     * requestCode. A failure result means it didn't start.
     */
    public BillingResult launchPurchaseFlow(Activity activity, String sku, int requestCode) {
        try {
            Bundle buyIntent = connected().getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, null);
            int response = buyIntent.getInt("RESPONSE_CODE");
            // A nonzero answer, such as 7 when the item is already owned, is returned with its own
            // code so the caller can show its description.
            if (response != 0) return new BillingResult(response, "Unable to buy item");
            PendingIntent pendingIntent = buyIntent.getParcelable("BUY_INTENT");
            // The empty intent adds no fill-in data, and the three zeros leave the intent's flags
            // unchanged.
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
            return new BillingResult(0, null);
        } catch (BillingException e) {
            // A missing connection is reported as 2, network down, rather than as fatal.
            return new BillingResult(2, e.getMessage());
        } catch (RemoteException | IntentSender.SendIntentException e) {
            return new BillingResult(6, e.getMessage());
        }
    }

    /**
     * Reads Play's answer to the purchase screen: success only when sku was bought.
     */
    public static BillingResult handlePurchaseResult(int resultCode, Intent data, String sku) {
        // A cancel is reported as 1 whatever the data holds.
        if (resultCode == Activity.RESULT_CANCELED) return new BillingResult(1, "Purchase canceled");
        if (data == null) return new BillingResult(6, "No purchase data");

        // A missing response code reads as 0, so then only the purchase data decides success.
        int response = data.getIntExtra("RESPONSE_CODE", 0);
        if (response != 0) return new BillingResult(response, "Purchase failed");
        try {
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            // Example: productId "other" with sku "premium" gives 6 and "Purchase data doesn't
            // name premium"; missing purchase data gives the same result.
            if (purchaseData == null || !sku.equals(new JSONObject(purchaseData).optString("productId"))) {
                return new BillingResult(6, "Purchase data doesn't name " + sku);
            }
        } catch (JSONException e) {
            return new BillingResult(6, e.getMessage());
        }
        return new BillingResult(0, null);
    }

    public void dispose() {
        // Unbinds only when a bind was started; a second call finds connection null and just
        // clears the fields.
        if (connection != null) context.unbindService(connection);
        connection = null;
        service = null;
    }
}
