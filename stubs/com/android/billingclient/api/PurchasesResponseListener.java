/*
 * Stand-in for the Play Billing library (the Play Store's billing service is not here): gets the answer of queryPurchasesAsync.
 */
package com.android.billingclient.api;

public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult result, java.util.List<Purchase> purchases);
}
