/*
 * Stand-in for the Play Billing library (the Play Store's billing service is not here): one purchase the store holds.
 */
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String productId;
    final String productType;
    private final String purchaseToken;
    private final String orderId;
    private final int purchaseState;
    boolean acknowledged;

    Purchase(String productId, String productType, String purchaseToken, String orderId, int purchaseState) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.purchaseState = purchaseState;
    }

    /**
     * Always a one-item list here; Play's list may hold several products for a purchase of more
     * than one product.
     */
    public List<String> getProducts() {
        return Collections.singletonList(productId);
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }
}
