// Stand-in for com.anjlab.android.iab.v3.BillingProcessor of the anjlab in-app billing library
// (Play's billing service cannot be had here). It answers unpaid: it reports itself initialized,
// owns nothing, and a purchase ends in onBillingError. Only a test's own call to
// recordPurchaseForTest makes a product owned, in the store (host.BillingStore) that the app's Iab
// helper reads too. Only the members the app calls (GoProActivity).
package com.anjlab.android.iab.v3;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import host.BillingStore;

import java.util.HashSet;
import java.util.Set;

public class BillingProcessor {

    /** anjlab's Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE. */
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    public interface IBillingHandler {
        void onProductPurchased(String productId, TransactionDetails details);

        void onPurchaseHistoryRestored();

        void onBillingError(int errorCode, Throwable error);

        void onBillingInitialized();
    }

    /** Like anjlab's, a saved flag: the purchase history is restored (and reported) once. */
    private static final String PREFERENCES = "com.anjlab.android.iab.v3";
    private static final String PURCHASE_HISTORY_RESTORED = "purchase_history_restored";

    private final Set<String> owned = new HashSet<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final SharedPreferences preferences;
    private IBillingHandler handler;

    /**
     * Like anjlab's, initialization ends later on the main thread: the purchase history is loaded
     * (onPurchaseHistoryRestored the first time), then onBillingInitialized.
     */
    public BillingProcessor(Context context, String licenseKey, IBillingHandler handler) {
        this.handler = handler;
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mainHandler.post(() -> {
            if (this.handler == null) {
                return;
            }
            boolean restore = !preferences.getBoolean(PURCHASE_HISTORY_RESTORED, false) && loadOwnedPurchasesFromGoogle();
            if (restore) {
                preferences.edit().putBoolean(PURCHASE_HISTORY_RESTORED, true).apply();
                this.handler.onPurchaseHistoryRestored();
            }
            if (this.handler != null) {
                this.handler.onBillingInitialized();
            }
        });
    }

    /**
     * A product already owned is reported through onProductPurchased, as anjlab does for
     * "already owned". Any other ends unpaid in onBillingError (billing unavailable).
     */
    public boolean purchase(Activity activity, String productId) {
        if (handler == null) {
            return false;
        }
        if (!isPurchased(productId)) {
            loadOwnedPurchasesFromGoogle();
        }
        if (isPurchased(productId)) {
            handler.onProductPurchased(productId, new TransactionDetails());
            return true;
        }
        handler.onBillingError(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                new IllegalStateException("No billing service here: " + productId + " was not bought"));
        return false;
    }

    /** No purchase flow is ever started, so no result is this processor's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Copies the store's owned products; true when it could be read (always, here). */
    public boolean loadOwnedPurchasesFromGoogle() {
        Set<String> store = BillingStore.getOwned(BillingStore.TYPE_INAPP);
        synchronized (owned) {
            owned.clear();
            owned.addAll(store);
        }
        return true;
    }

    /** Whether the product was owned when purchases were last loaded. */
    public boolean isPurchased(String productId) {
        synchronized (owned) {
            return owned.contains(productId);
        }
    }

    /** No callbacks after this. */
    public void release() {
        handler = null;
    }

    /** For tests only: the store now says productId is bought. */
    public static void recordPurchaseForTest(String productId) {
        BillingStore.recordPurchaseForTest(productId);
    }

    /** For tests only: the store owns nothing again (it outlives a test, like any static). */
    public static void clearPurchasesForTest() {
        BillingStore.clearPurchasesForTest();
    }
}
