/*
 * Wraps the Play Billing client and reports every outcome through one BillingCallback: it
 * connects, loads product details for a mixed list of SKUs, launches purchases from those cached
 * details, and handles what the purchase flow returns. Whether a SKU is a subscription or a
 * one-time product is decided only by membership in SUBSCRIPTION_SKUS. That same test picks the
 * query type, whether an offer token is needed and which success callback fires. Product details
 * must be loaded through querySkuDetails before launchBillingFlow, because the purchase flow works
 * only from productDetailsMap. Subscriptions are acknowledged here, while one-time purchase tokens
 * go to the caller, who can pass them back to consumePurchase.
 */
package dev.belvinor.calltranslator;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Google Play Billing wrapper.
 * Handles product loading, purchase flow, and acknowledgement.
 */
public class BillingManager implements PurchasesUpdatedListener {
    private static final String TAG = "BillingManager";

    /**
     * Built once in the constructor with this object as purchase listener, so the results of every
     * launched flow arrive in onPurchasesUpdated.
     */
    private BillingClient billingClient;
    private final Context context;
    private final BillingCallback callback;
    // Stores loaded ProductDetails for launching billing flow
    private final Map<String, ProductDetails> productDetailsMap = new HashMap<>();

    // SKUs that are subscriptions vs one-time purchases
    private static final Set<String> SUBSCRIPTION_SKUS = new HashSet<>(Arrays.asList(
        "sub_pro",
        "sub_business"
    ));

    // RSA public key from Google Play Console
    private static final String PLAY_LICENSE_KEY = "YOUR_PLAY_LICENSE_KEY";

    /**
     * onSkuDetailsReady receives a JSON array string, "[]" when nothing was asked for;
     * onPurchaseError carries Play response codes plus -1 for a product or offer missing from the
     * cache and -2 for a pending purchase.
     */
    public interface BillingCallback {
        void onSkuDetailsReady(String skuDetailsJson);
        void onPurchaseSuccess(String productId, String purchaseToken, String orderId);
        void onSubscriptionSuccess(String productId, String purchaseToken, String orderId);
        void onPurchaseError(int responseCode, String message);
    }

    public BillingManager(Context context, BillingCallback callback) {
        this.context = context;
        this.callback = callback;

        // Pending one-time purchases are enabled, so a purchase can arrive in PENDING state;
        // handlePurchase reports those as error -2 rather than as success.
        PendingPurchasesParams pendingPurchasesParams = PendingPurchasesParams.newBuilder()
            .enableOneTimeProducts()
            .build();

        billingClient = BillingClient.newBuilder(context)
            .setListener(this)
            .enablePendingPurchases(pendingPurchasesParams)
            .build();
    }

    /**
     * Returns at once if already connected, so repeated calls do not open a second connection.
     */
    public void startConnection() {
        if (billingClient.isReady()) {
            return;
        }
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult result) {
                // Only a successful setup replays leftover purchases; a failed setup is just
                // logged, leaving the client not ready.
                if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "BillingClient connected");
                    // Check for unacknowledged purchases
                    checkPendingPurchases();
                } else {
                    Log.e(TAG, "BillingClient setup failed: " + result.getResponseCode());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only logged; nothing reconnects here, so the next querySkuDetails call that
                // finds the client not ready starts the connection again.
                Log.w(TAG, "BillingClient disconnected");
            }
        });
    }

    /**
     * Load product details for given SKUs.
     * Separates INAPP and SUBS queries.
     */
    public void querySkuDetails(List<String> skuList) {
        Log.d(TAG, "querySkuDetails called with " + skuList.size() + " SKUs: " + skuList);
        Log.d(TAG, "billingClient.isReady()=" + billingClient.isReady());

        // Connection setup is asynchronous, so the query is retried once after a fixed 2000 ms
        // delay, without checking whether setup has finished by then.
        if (!billingClient.isReady()) {
            Log.d(TAG, "billingClient NOT ready — starting connection + retry in 2s");
            startConnection();
            new Handler().postDelayed(() -> doQueryProductDetails(skuList), 2000);
            return;
        }

        doQueryProductDetails(skuList);
    }

    /**
     * Splits the list by SUBSCRIPTION_SKUS membership and issues one query per non-empty group,
     * all writing into one shared JSONArray; for example ["sub_pro", "a", "b"] gives SUBS
     * [sub_pro] and INAPP [a, b], so queryCount is 2 and the callback fires only after both
     * queries have answered.
     */
    private void doQueryProductDetails(List<String> skuList) {
        Log.d(TAG, "doQueryProductDetails: splitting INAPP vs SUBS");

        // Split into subscriptions and one-time
        List<String> inAppSkus = new ArrayList<>();
        List<String> subsSkus = new ArrayList<>();
        for (String sku : skuList) {
            if (SUBSCRIPTION_SKUS.contains(sku)) {
                subsSkus.add(sku);
            } else {
                inAppSkus.add(sku);
            }
        }

        Log.d(TAG, "INAPP SKUs: " + inAppSkus);
        Log.d(TAG, "SUBS SKUs: " + subsSkus);

        // Zero happens only for an empty input list, which is answered at once because no async
        // callback would ever fire.
        int queryCount = (inAppSkus.isEmpty() ? 0 : 1) + (subsSkus.isEmpty() ? 0 : 1);
        if (queryCount == 0) {
            callback.onSkuDetailsReady("[]");
            return;
        }

        // A one-element array lets both lambdas increment the same counter; compared with
        // totalQueries it makes onSkuDetailsReady fire once, after the last query returns.
        int[] completed = {0};
        JSONArray allDetails = new JSONArray();

        if (!inAppSkus.isEmpty()) {
            queryProductsByType(inAppSkus, BillingClient.ProductType.INAPP, allDetails, queryCount, completed);
        }
        if (!subsSkus.isEmpty()) {
            queryProductsByType(subsSkus, BillingClient.ProductType.SUBS, allDetails, queryCount, completed);
        }
    }

    /**
     * Queries one product type, appends one JSON object per product to allDetails, and caches each
     * ProductDetails by product id for launchBillingFlow.
     */
    private void queryProductsByType(List<String> skuList, String productType,
                                      JSONArray allDetails, int totalQueries, int[] completed) {
        List<QueryProductDetailsParams.Product> products = new ArrayList<>();
        for (String sku : skuList) {
            products.add(QueryProductDetailsParams.Product.newBuilder()
                .setProductId(sku)
                .setProductType(productType)
                .build());
        }

        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
            .setProductList(products)
            .build();

        billingClient.queryProductDetailsAsync(params, (billingResult, productDetailsResult) -> {
            int code = billingResult.getResponseCode();
            String debugMsg = billingResult.getDebugMessage();
            // A null result object is treated like an empty list, and the query still counts as
            // completed below.
            List<ProductDetails> productDetailsList = productDetailsResult != null ? productDetailsResult.getProductDetailsList() : null;

            Log.d(TAG, "queryProductDetailsAsync callback for type=" + productType
                + " responseCode=" + code
                + " debugMsg='" + debugMsg + "'"
                + " productsFound=" + (productDetailsList != null ? productDetailsList.size() : 0));

            // On failure nothing is appended but the query still counts toward completion, so the
            // caller receives whatever the other type returned, possibly "[]".
            if (code == BillingClient.BillingResponseCode.OK && productDetailsList != null) {
                for (ProductDetails details : productDetailsList) {
                    // Cache for purchase flow
                    productDetailsMap.put(details.getProductId(), details);

                    // A product whose JSON cannot be built is left out of the array but stays
                    // cached, so it can still be bought.
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("sku", details.getProductId());
                        obj.put("title", details.getTitle());
                        obj.put("description", details.getDescription());
                        obj.put("type", productType);

                        // One-time products carry a single price; price_amount_micros is in
                        // millionths of the currency unit, so 0.99 arrives as 990000.
                        if (BillingClient.ProductType.INAPP.equals(productType)) {
                            var otpDetails = details.getOneTimePurchaseOfferDetails();
                            if (otpDetails != null) {
                                obj.put("price", otpDetails.getFormattedPrice());
                                obj.put("price_amount_micros", otpDetails.getPriceAmountMicros());
                                obj.put("price_currency_code", otpDetails.getPriceCurrencyCode());
                            }
                        } else {
                            // For subscriptions only the first pricing phase of the first offer is
                            // reported, which is the same offer launchBillingFlow later buys with.
                            var offers = details.getSubscriptionOfferDetails();
                            if (offers != null && !offers.isEmpty()) {
                                var offer = offers.get(0);
                                obj.put("price", offer.getPricingPhases().getPricingPhaseList().get(0).getFormattedPrice());
                                obj.put("price_amount_micros", offer.getPricingPhases().getPricingPhaseList().get(0).getPriceAmountMicros());
                                obj.put("price_currency_code", offer.getPricingPhases().getPricingPhaseList().get(0).getPriceCurrencyCode());
                            }
                        }

                        allDetails.put(obj);
                    } catch (Exception e) {
                        Log.e(TAG, "JSON error", e);
                    }
                }
                Log.d(TAG, "queryProductDetails (" + productType + ") returned "
                    + (productDetailsList != null ? productDetailsList.size() : 0) + " products");
            } else if (code != BillingClient.BillingResponseCode.OK) {
                Log.e(TAG, "queryProductDetails FAILED for type=" + productType
                    + ": code=" + code + " msg=" + debugMsg);
            }

            // Counted for success and failure alike, so one failed query never keeps the callback
            // from firing.
            completed[0]++;
            if (completed[0] >= totalQueries) {
                callback.onSkuDetailsReady(allDetails.toString());
            }
        });
    }

    /**
     * Launch purchase flow for a given product.
     * Uses stored ProductDetails from querySkuDetails.
     */
    public void launchBillingFlow(Activity activity, String productId) {
        // Only products returned by an earlier querySkuDetails can be bought; otherwise error -1
        // is reported and no flow starts.
        ProductDetails productDetails = productDetailsMap.get(productId);
        if (productDetails == null) {
            Log.e(TAG, "Product not found in cache: " + productId + " (cache size: " + productDetailsMap.size() + ")");
            callback.onPurchaseError(-1, "SKU not found: " + productId);
            return;
        }

        BillingFlowParams.ProductDetailsParams.Builder detailsParamsBuilder =
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(productDetails);

        // Subscriptions need an offer token; the first offer is always taken, matching the price
        // that queryProductsByType reported.
        boolean isSubscription = SUBSCRIPTION_SKUS.contains(productId);
        if (isSubscription) {
            // Subscriptions require an offer token
            List<ProductDetails.SubscriptionOfferDetails> offers = productDetails.getSubscriptionOfferDetails();
            if (offers == null || offers.isEmpty()) {
                Log.e(TAG, "No subscription offers for " + productId);
                callback.onPurchaseError(-1, "No offers for subscription: " + productId);
                return;
            }
            String offerToken = offers.get(0).getOfferToken();
            detailsParamsBuilder.setOfferToken(offerToken);
            Log.d(TAG, "launchBillingFlow SUBS: sku=" + productId + " offerToken=" + offerToken);
        } else {
            Log.d(TAG, "launchBillingFlow INAPP: sku=" + productId);
        }

        List<BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
        productDetailsParamsList.add(detailsParamsBuilder.build());

        BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsParamsList)
                .build();

        // A non-OK code here means the flow never opened; when it does open, the purchase outcome
        // comes later through onPurchasesUpdated, not from this return value.
        BillingResult result = billingClient.launchBillingFlow(activity, flowParams);
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.e(TAG, "launchBillingFlow FAILED: code=" + result.getResponseCode()
                + " msg=" + result.getDebugMessage());
            callback.onPurchaseError(result.getResponseCode(), result.getDebugMessage());
        } else {
            Log.d(TAG, "launchBillingFlow OK for " + productId);
        }
    }

    /**
     * Consume a one-time product purchase
     */
    public void consumePurchase(String purchaseToken) {
        ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchaseToken)
                .build();

        // The outcome is only logged; the caller gets no callback for a consumption that succeeded
        // or failed.
        billingClient.consumeAsync(consumeParams, (billingResult, token) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Consumed: " + token);
            } else {
                Log.e(TAG, "Consume failed: " + billingResult.getResponseCode());
            }
        });
    }

    /**
     * Each purchase goes to handlePurchase and a cancellation is reported with the message
     * "cancelled". Any other code, including OK with a null list, is reported as an error with the
     * debug message.
     */
    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
            callback.onPurchaseError(billingResult.getResponseCode(), "cancelled");
        } else {
            callback.onPurchaseError(billingResult.getResponseCode(), billingResult.getDebugMessage());
        }
    }

    private void handlePurchase(Purchase purchase) {
        // Only PURCHASED purchases not yet acknowledged are reported as success; acknowledged ones
        // are ignored, pending ones give error -2, and other states give nothing.
        if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
            if (!purchase.isAcknowledged()) {
                List<String> products = purchase.getProducts();
                // The first product decides the kind; an empty product list yields an empty id,
                // which counts as one-time.
                String productId = products.isEmpty() ? "" : products.get(0);

                boolean isSubscription = SUBSCRIPTION_SKUS.contains(productId);

                // Subscription success is reported right after the asynchronous acknowledgement
                // starts, so it does not wait for the acknowledgement to succeed; one-time
                // purchases are neither acknowledged nor consumed here.
                if (isSubscription) {
                    // Acknowledge subscription purchases
                    acknowledgeSubscription(purchase);
                    callback.onSubscriptionSuccess(productId, purchase.getPurchaseToken(), purchase.getOrderId());
                } else {
                    // One-time purchase: hand the token to the caller
                    callback.onPurchaseSuccess(productId, purchase.getPurchaseToken(), purchase.getOrderId());
                }
            }
        } else if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
            callback.onPurchaseError(-2, "pending");
        }
    }

    /**
     * Failures are only logged; the purchase stays unacknowledged, so checkPendingPurchases
     * reports it and tries again on the next successful connection.
     */
    private void acknowledgeSubscription(Purchase purchase) {
        AcknowledgePurchaseParams ackParams = AcknowledgePurchaseParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.acknowledgePurchase(ackParams, billingResult -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Subscription acknowledged: " + purchase.getProducts());
            } else {
                Log.e(TAG, "Acknowledge failed: " + billingResult.getResponseCode());
            }
        });
    }

    /**
     * Runs after every successful connection with two independent queries, one per product type,
     * whose callbacks may arrive in either order. Any purchase still unacknowledged is reported
     * again each time, so the callback can see the same token in several sessions.
     */
    private void checkPendingPurchases() {
        // Check for unacknowledged one-time purchases
        QueryPurchasesParams params = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.INAPP)
                .build();

        billingClient.queryPurchasesAsync(params, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        // One-time purchases are only reported here; if the caller neither
                        // consumes nor acknowledges them, they come back after each connection.
                        String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
                        Log.d(TAG, "Unacknowledged INAPP purchase found: " + productId);
                        callback.onPurchaseSuccess(productId, purchase.getPurchaseToken(), purchase.getOrderId());
                    }
                }
            }
        });

        // Check for unacknowledged subscriptions
        QueryPurchasesParams subsParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS)
                .build();

        billingClient.queryPurchasesAsync(subsParams, (billingResult, purchases) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && !purchase.isAcknowledged()) {
                        String productId = purchase.getProducts().isEmpty() ? "" : purchase.getProducts().get(0);
                        Log.d(TAG, "Unacknowledged SUBS purchase found: " + productId);
                        // As in handlePurchase, subscriptions are acknowledged before being
                        // reported, and the report does not wait for the result.
                        acknowledgeSubscription(purchase);
                        callback.onSubscriptionSuccess(productId, purchase.getPurchaseToken(), purchase.getOrderId());
                    }
                }
            }
        });
    }

    /**
     * Skipped when not ready, so calling it twice or before setup completes does nothing.
     */
    public void endConnection() {
        if (billingClient.isReady()) {
            billingClient.endConnection();
        }
    }
}
