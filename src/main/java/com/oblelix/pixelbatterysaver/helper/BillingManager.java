/*
 * Static holder of the premium state shared by the whole app. checkPremium must come first: it
 * replaces any earlier connection, records the activity and listener that purchase results and
 * errors go to, and sets premium from the store's answer. launchPurchase then starts the buy
 * screen through that connection. The activity passes its onActivityResult calls to
 * handleActivityResult, which sets premium or shows the error as a toast.
 */
package com.oblelix.pixelbatterysaver.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.oblelix.pixelbatterysaver.billing.BillingHelper;
import com.oblelix.pixelbatterysaver.billing.BillingResult;

/**
 * Whether the premium item is owned, as the store last said, and its purchase.
 */
public class BillingManager {
    private static final String SKU_PREMIUM = "premium";
    /**
     * Request code that ties the purchase screen's result back to handleActivityResult.
     */
    private static final int REQUEST_PURCHASE = 10001;

    private static BillingHelper helper;
    /**
     * Stays false until a check or a purchase says otherwise; disconnect leaves it as it was.
     */
    private static boolean premium = false;
    private static Activity purchaseActivity;
    private static PremiumListener purchaseListener;

    public interface PremiumListener {
        void onPremiumChanged(boolean premium);
        void onError();
    }

    /**
     * Connects to the store and reports whether premium is owned; a store that can't be reached
     * reports false. The listener also hears how a later purchase ends.
     */
    public static void checkPremium(Activity activity, final PremiumListener listener) {
        disconnect(activity);
        purchaseActivity = activity;
        purchaseListener = listener;
        final BillingHelper billingHelper = new BillingHelper(activity);
        helper = billingHelper;
        billingHelper.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                // A failed setup never asks about ownership, and isOwned itself answers false on
                // any error.
                premium = result.isSuccess() && billingHelper.isOwned(SKU_PREMIUM);
                listener.onPremiumChanged(premium);
            }
        });
    }

    public static boolean isPremium() {
        return premium;
    }

    private static void failPurchase(BillingResult result) {
        // Uses the activity and listener recorded by the last checkPremium or launchPurchase.
        Toast.makeText(purchaseActivity, result.getMessage(), Toast.LENGTH_LONG).show();
        purchaseListener.onError();
    }

    public static void launchPurchase(Activity activity, PremiumListener listener) {
        purchaseActivity = activity;
        purchaseListener = listener;
        // Without a connection the purchase fails with code 2 and its message, shown as a toast.
        BillingResult result = helper == null ? new BillingResult(2, "Billing service is not connected")
                : helper.launchPurchaseFlow(activity, SKU_PREMIUM, REQUEST_PURCHASE);
        if (result.isFailure()) failPurchase(result);
    }

    /**
     * True only for the purchase's own request code.
     */
    public static boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PURCHASE) return false;

        BillingResult result = BillingHelper.handlePurchaseResult(resultCode, data, SKU_PREMIUM);
        if (result.isSuccess()) {
            premium = true;
            // Only the success path reaches onPremiumChanged; every failure goes through
            // failPurchase.
            purchaseListener.onPremiumChanged(true);
        } else {
            failPurchase(result);
        }
        return true;
    }

    public static void disconnect(Context context) {
        if (helper != null) helper.dispose();
        helper = null;
    }
}
