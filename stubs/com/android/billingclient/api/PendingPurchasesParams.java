/*
 * Stand-in for the Play Billing library (the Play Store's billing service is not here): whether
 * pending one-time purchases are accepted; the stand-in store makes no pending purchases.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }
}
