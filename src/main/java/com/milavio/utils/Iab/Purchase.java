/*
 * Immutable record that IabHelper builds from the store's owned list or a completed purchase flow;
 * purchaseTime is the clock time when the helper built it.
 */
package com.milavio.utils.Iab;

/**
 * A product the store says the user owns.
 */
public class Purchase {

    private final String itemType;
    private final String sku;
    private final long purchaseTime;

    /**
     * Package-private, so only the billing package creates purchases.
     */
    Purchase(String itemType, String sku, long purchaseTime) {
        this.itemType = itemType;
        this.sku = sku;
        this.purchaseTime = purchaseTime;
    }

    public String getItemType() {
        return itemType;
    }

    public String getSku() {
        return sku;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + sku;
    }
}
