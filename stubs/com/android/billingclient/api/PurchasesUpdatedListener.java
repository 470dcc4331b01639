/*
 * Stand-in for the Play Billing library (the Play Store's billing service is not here): gets the outcome of each launched purchase flow.
 */
package com.android.billingclient.api;

public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult result, java.util.List<Purchase> purchases);
}
