/*
 * Stand-in for the Play Billing library's BillingClient. The Play Store's billing service is not
 * here, so this plays a store that is always reachable and answers unpaid: a purchase flow ends as
 * cancelled by the user, and no purchases are found. Its catalogue is the table below. Answers
 * come on the main thread, as from the real client.
 *
 * Only code among the tests may set the store to paid (the package-private field paid): then a
 * purchase flow delivers a purchased, unacknowledged purchase, which acknowledgePurchase marks and
 * consumeAsync takes away, and queryPurchasesAsync lists the purchases held.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    /** id, type, title, description, formatted price, price in micros, currency */
    private static final String[][] CATALOGUE = {
        {"credit_nano", ProductType.INAPP, "Nano", "10 crédits de traduction", "0,99 €", "990000", "EUR"},
        {"credit_small", ProductType.INAPP, "Small", "50 crédits de traduction", "3,99 €", "3990000", "EUR"},
        {"credit_medium", ProductType.INAPP, "Medium", "150 crédits de traduction", "9,99 €", "9990000", "EUR"},
        {"credit_large", ProductType.INAPP, "Large", "400 crédits de traduction", "19,99 €", "19990000", "EUR"},
        {"credit_xl", ProductType.INAPP, "XL", "1000 crédits de traduction", "39,99 €", "39990000", "EUR"},
        {"sub_pro", ProductType.SUBS, "Pro", "Abonnement mensuel Pro", "9,99 €", "9990000", "EUR"},
        {"sub_business", ProductType.SUBS, "Business", "Abonnement mensuel Business", "29,99 €", "29990000", "EUR"},
    };

    /** Set by tests alone; no main code makes the store paid. */
    static volatile boolean paid;
    /** The purchases the store holds, for every client of this process. */
    static final List<Purchase> held = new CopyOnWriteArrayList<>();
    private static final AtomicLong orders = new AtomicLong(1000);

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder enablePendingPurchases(PendingPurchasesParams params) {
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public boolean isReady() {
        return ready;
    }

    public void startConnection(BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(ok());
        });
    }

    public void endConnection() {
        ready = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        for (QueryProductDetailsParams.Product p : params.products) {
            for (String[] row : CATALOGUE) {
                if (row[0].equals(p.productId) && row[1].equals(p.productType)) {
                    found.add(new ProductDetails(row[0], row[1], row[2], row[3],
                            new ProductDetails.PricingPhase(row[4], Long.parseLong(row[5]), row[6])));
                }
            }
        }
        main.post(() -> responseListener.onProductDetailsResponse(ok(), new QueryProductDetailsResult(found)));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        ProductDetails details = params.productDetailsParamsList.get(0).productDetails;
        if (!paid) {
            main.post(() -> listener.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null));
        } else {
            Purchase purchase = new Purchase(details.getProductId(), details.productType, UUID.randomUUID().toString(),
                    "GPA." + orders.incrementAndGet(), Purchase.PurchaseState.PURCHASED);
            held.add(purchase);
            List<Purchase> bought = new ArrayList<>();
            bought.add(purchase);
            main.post(() -> listener.onPurchasesUpdated(ok(), bought));
        }
        return ok();
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        BillingResult result = purchase != null ? ok() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        main.post(() -> responseListener.onAcknowledgePurchaseResponse(result));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener responseListener) {
        Purchase purchase = find(params.purchaseToken);
        if (purchase != null) held.remove(purchase);
        BillingResult result = purchase != null ? ok() : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Unknown purchase token");
        main.post(() -> responseListener.onConsumeResponse(result, params.purchaseToken));
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase p : held) {
            if (p.productType.equals(params.productType)) found.add(p);
        }
        main.post(() -> responseListener.onQueryPurchasesResponse(ok(), found));
    }

    private static Purchase find(String purchaseToken) {
        for (Purchase p : held) {
            if (p.getPurchaseToken().equals(purchaseToken)) return p;
        }
        return null;
    }

    private static BillingResult ok() {
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
