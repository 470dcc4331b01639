/*
 * Drives MainActivity's billing bridge under Robolectric: each test starts the activity, calls a
 * bridge method by name and waits for the JavaScript callback the activity sends to the page.
 * StoreForTests switches the store between cancelling and delivering purchases and exposes the
 * purchases it holds; the @After reset returns it to unpaid and empty, so one test's purchases
 * don't carry into the next.
 */
package dev.belvinor.calltranslator;

import static dev.belvinor.calltranslator.PageShadow.await;
import static dev.belvinor.calltranslator.PageShadow.call;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.billingclient.api.StoreForTests;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @After
    public void unpaidStore() {
        StoreForTests.reset(false);
    }

    private static MainActivity storeShown() {
        MainActivity activity = PageShadow.start(new Intent());
        call(activity, "querySkuDetails");
        await("window._onSkuDetails(");
        return activity;
    }

    @Test
    public void skuDetailsListTheCatalogue() throws Exception {
        storeShown();
        String js = await("window._onSkuDetails(").getKey();
        // The callback's argument is a single-quoted JSON array: the text between the first "('"
        // and the last "')" is cut out and its escaped quotes restored before parsing.
        JSONArray products = new JSONArray(js.substring(js.indexOf("('") + 2, js.lastIndexOf("')")).replace("\\'", "'"));
        assertEquals(7, products.length());
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            // Skus starting with sub_ must be subscriptions, and all others in-app products.
            assertEquals(p.getString("sku").startsWith("sub_") ? "subs" : "inapp", p.getString("type"));
            assertTrue(p.getLong("price_amount_micros") > 0);
        }
    }

    @Test
    public void unpaidStoreCancelsAndUnknownSkuFails() {
        MainActivity activity = storeShown();
        call(activity, "launchBillingFlow", "credit_small");
        await("window._onPurchaseError(1,'cancelled')");
        call(activity, "launchBillingFlow", "credit_unknown");
        await("window._onPurchaseError(-1,'SKU not found: credit_unknown')");
    }

    @Test
    public void paidStoreDeliversPurchases() {
        StoreForTests.reset(true);
        MainActivity activity = storeShown();
        call(activity, "launchBillingFlow", "credit_nano");
        await("window._onPurchaseSuccess('credit_nano','");
        call(activity, "launchBillingFlow", "sub_pro");
        await("window._onSubscriptionSuccess('sub_pro','");
        // Index 1 is sub_pro, bought second, which must come back acknowledged.
        assertTrue(StoreForTests.held().get(1).isAcknowledged());

        // The credit pack was neither consumed nor acknowledged: the next connection replays it.
        PageShadow.start(new Intent());
        await("window._onPurchaseSuccess('credit_nano','");
        call(activity, "consumePurchase", StoreForTests.held().get(0).getPurchaseToken());
        // Consuming credit_nano's token must drop it, leaving only sub_pro held.
        PageShadow.await("consumed", () -> StoreForTests.held().size() == 1);
    }
}
