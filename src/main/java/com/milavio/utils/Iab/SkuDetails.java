/*
 * Immutable store listing that IabHelper builds from BillingStore's type, price and title; the
 * price is kept as the store's text, and Inventory keys each listing by getSku.
 */
package com.milavio.utils.Iab;

/**
 * A product as the store lists it: its id, type, price and title.
 */
public class SkuDetails {

    private final String itemType;
    private final String sku;
    private final String price;
    private final String title;

    /**
     * Package-private, so only the billing package creates listings.
     */
    SkuDetails(String itemType, String sku, String price, String title) {
        this.itemType = itemType;
        this.sku = sku;
        this.price = price;
        this.title = title;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return itemType;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + sku + " " + price;
    }
}
