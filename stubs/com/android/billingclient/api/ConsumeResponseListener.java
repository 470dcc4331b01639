/*
 * Stand-in for the Play Billing library (the Play Store's billing service is not here): gets the answer of consumeAsync.
 */
package com.android.billingclient.api;

public interface ConsumeResponseListener {

    void onConsumeResponse(BillingResult result, String purchaseToken);
}
