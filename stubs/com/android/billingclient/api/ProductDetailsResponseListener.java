/*
 * Stand-in for the Play Billing library (the Play Store's billing service is not here): gets the answer of queryProductDetailsAsync.
 */
package com.android.billingclient.api;

public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult result, QueryProductDetailsResult productDetailsResult);
}
