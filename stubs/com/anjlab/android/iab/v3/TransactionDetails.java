// Stand-in for com.anjlab.android.iab.v3.TransactionDetails of the anjlab in-app billing library
// (Play's billing service cannot be had here). The app only receives it
// (IBillingHandler.onProductPurchased), so it has no members.
package com.anjlab.android.iab.v3;

public class TransactionDetails {

    TransactionDetails() {
    }
}
