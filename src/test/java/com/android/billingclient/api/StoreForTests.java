package com.android.billingclient.api;

import java.util.List;

/** Test-only access to the stand-in store: the one place that may set it to paid. */
public final class StoreForTests {

    private StoreForTests() {
    }

    public static void reset(boolean paid) {
        BillingClient.paid = paid;
        BillingClient.held.clear();
    }

    public static List<Purchase> held() {
        return BillingClient.held;
    }
}
