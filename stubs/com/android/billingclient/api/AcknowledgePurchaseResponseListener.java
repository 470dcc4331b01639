/*
 * Stand-in for the Play Billing library (the Play Store's billing service is not here): gets the answer of acknowledgePurchase.
 */
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult result);
}
