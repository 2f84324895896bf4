/*
 * Wraps host.BillingStore in a listener-based billing API. startSetup marks the helper ready.
 * After that, queryInventoryAsync and launchPurchaseFlow read the store at once on the caller's
 * thread and post only the listener call to the main looper. The flags setupDone, disposed,
 * disposeAfterAsync and asyncOperation are shared between callers and those posted runnables.
 * flagStartAsync claims the single operation slot before any work, and the runnable frees it
 * through flagEndAsync, which also completes a disposal that disposeWhenFinished put off. Callers
 * must wait for the setup listener before querying or buying, and must run one operation at a
 * time.
 */
package com.milavio.utils.Iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.List;

import host.BillingStore;

/**
 * The app's in-app billing helper: sets billing up, lists products with their prices and what the
 * user owns, and runs purchases. It talks to the device's store (host.BillingStore here); every
 * result reaches its listener later, on the main thread. One asynchronous operation at a time.
 */
public class IabHelper {

    /**
     * Codes carried by IabResult; getResponseDesc turns each into its text, and isSuccess treats
     * only the OK code as success.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;

    /**
     * Passed to BillingStore.getOwned when listing owned products, and compared with
     * BillingStore.getType when buying.
     */
    public static final String ITEM_TYPE_INAPP = "inapp";
    public static final String ITEM_TYPE_SUBS = "subs";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    /** Thrown when an asynchronous operation is asked for while another one runs. */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    private static final String TAG = "IabHelper";

    /**
     * Every listener call goes through this handler, so results arrive after the calling method
     * has returned, even though the store was already read.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private boolean debugLog = false;
    /**
     * Made true only by the setup runnable and cleared by dispose; checkSetupDone reads it.
     */
    private boolean setupDone = false;
    private boolean disposed = false;
    /**
     * Set by disposeWhenFinished while an operation runs; flagEndAsync then performs the disposal.
     */
    private boolean disposeAfterAsync = false;
    /**
     * Names the running operation for the error message; null means idle.
     */
    private String asyncOperation = null;

    public IabHelper(Context context) {
    }

    public void enableDebugLogging(boolean enable) {
        debugLog = enable;
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    /** Whether dispose has run: such a helper can't be used again. */
    public boolean isDisposed() {
        // Counting a pending disposal as disposed means no new operation can start while one is
        // waiting to finish.
        return disposed || disposeAfterAsync;
    }

    /** Connects to the store; the listener hears the result on the main thread. */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        // A second setup throws even before its first listener has fired; a disposed helper throws
        // in checkNotDisposed first.
        if (setupDone) {
            throw new IllegalStateException("IAB helper is already set up.");
        }
        logDebug("Starting in-app billing setup.");
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // disposeWhenFinished can run between the post and this runnable; the listener
                // then never hears and setupDone stays false.
                if (disposed) {
                    return;
                }
                // Until this runs, queryInventoryAsync and launchPurchaseFlow throw
                // IllegalStateException from checkSetupDone.
                setupDone = true;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        // Product details for owned products only, with no extra skus.
        queryInventoryAsync(true, null, null, listener);
    }

    /**
     * Lists what the user owns and, with querySkuDetails, the details of the owned products and of
     * the products named in moreItemSkus (in-app) and moreSubsSkus (subscriptions).
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus,
                                    final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        checkNotDisposed();
        // These checks throw before flagStartAsync, so a refused call leaves no operation flagged.
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");
        final Inventory inventory = new Inventory();
        for (String type : new String[]{ITEM_TYPE_INAPP, ITEM_TYPE_SUBS}) {
            // Each owned sku becomes a Purchase stamped with the current clock time. Inventory
            // keys by sku, so a sku listed under both types keeps only its subs entry, which is
            // added last.
            for (String sku : BillingStore.getOwned(type)) {
                inventory.addPurchase(new Purchase(type, sku, System.currentTimeMillis()));
                if (querySkuDetails) {
                    addSkuDetails(inventory, sku);
                }
            }
        }
        if (querySkuDetails) {
            // Both lists go through the same addSkuDetails, so a product's type comes from the
            // store, not from the list that named it. A sku named twice, or already owned,
            // overwrites its own entry.
            for (List<String> skus : new List[]{moreItemSkus, moreSubsSkus}) {
                if (skus != null) {
                    for (String sku : skus) {
                        addSkuDetails(inventory, sku);
                    }
                }
            }
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // The slot is freed before the listener runs, so the listener can start the next
                // operation. It is freed even after disposal, so a deferred dispose still
                // completes.
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    /**
     * A sku whose type the store does not know is left out of the inventory.
     */
    private void addSkuDetails(Inventory inventory, String sku) {
        String type = BillingStore.getType(sku);
        if (type != null) {
            inventory.addSkuDetails(new SkuDetails(type, sku, BillingStore.getPrice(sku), BillingStore.getTitle(sku)));
        }
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener);
    }

    /**
     * Asks the store to sell sku; the listener hears the result on the main thread. The store
     * completes only a purchase it already records as bought; any other ends unpaid (billing
     * unavailable).
     */
    public void launchPurchaseFlow(Activity act, final String sku, final String itemType, int requestCode,
                                   final OnIabPurchaseFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");
        final IabResult result;
        final Purchase purchase;
        // Three outcomes. If the store's type for the sku differs from itemType, or the store
        // doesn't know the sku, the result is code 4 with no purchase. If the types match and the
        // sku is owned, the result is OK with a new Purchase. Otherwise it is code 3 with no
        // purchase. itemType must not be null.
        if (!itemType.equals(BillingStore.getType(sku))) {
            result = new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item");
            purchase = null;
        } else if (BillingStore.isOwned(sku)) {
            result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
            purchase = new Purchase(itemType, sku, System.currentTimeMillis());
        } else {
            result = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "No billing service here: " + sku + " was not bought");
            purchase = null;
        }
        logDebug("Purchase of " + sku + ": " + result);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                if (!disposed && listener != null) {
                    listener.onIabPurchaseFinished(result, purchase);
                }
            }
        });
    }

    /** The purchase flow starts no store screen here, so no activity result is the helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Always false, so the caller's own activity-result handling takes every result.
        return false;
    }

    /** Disposes now, or when the running asynchronous operation ends. */
    public synchronized void disposeWhenFinished() {
        // Synchronized like flagStartAsync and flagEndAsync, so the running-operation check cannot
        // interleave with an operation ending.
        if (asyncOperation != null) {
            logDebug("Will dispose after async operation finishes.");
            disposeAfterAsync = true;
        } else {
            dispose();
        }
    }

    /**
     * Clearing setupDone makes checkSetupDone fail as well; disposed keeps posted runnables from
     * calling listeners.
     */
    private synchronized void dispose() {
        setupDone = false;
        disposed = true;
    }

    private void checkNotDisposed() {
        if (isDisposed()) {
            throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
        }
    }

    private void checkSetupDone(String operation) {
        if (!setupDone) {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    /**
     * Checking and claiming the slot under the helper's lock keeps two callers from both starting.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (asyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + asyncOperation + ") is in progress.");
        }
        asyncOperation = operation;
    }

    private synchronized void flagEndAsync() {
        asyncOperation = null;
        if (disposeAfterAsync) {
            dispose();
        }
    }

    /**
     * Package-visible for IabResult. A code outside the four constants reads as, for example, 7 →
     * "7:Unknown error".
     */
    static String getResponseDesc(int code) {
        switch (code) {
            case BILLING_RESPONSE_RESULT_OK:
                return "0:OK";
            case BILLING_RESPONSE_RESULT_USER_CANCELED:
                return "1:User Canceled";
            case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                return "3:Billing Unavailable";
            case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                return "4:Item unavailable";
            default:
                return code + ":Unknown error";
        }
    }

    /**
     * Off unless enableDebugLogging(true) was called.
     */
    private void logDebug(String message) {
        if (debugLog) {
            Log.d(TAG, message);
        }
    }
}
