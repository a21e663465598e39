/*
 * Checks the in-app purchase receivers against the in-memory billing stub. It covers listing
 * products online and offline; buying when unpaid, paid, offline or unlisted; restoring
 * non-consumables; redelivery on IAPReady; and finishTransaction consuming a purchase. Every test
 * starts with two listed products and a store that refuses purchases until setPaying(true).
 * Replies are read under the callback name given in the request, or under fixed names such as
 * productPurchased and failedTransaction.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.android.vending.billing.BillingService;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class PurchaseTest extends EngineTestCase {

    /**
     * These are the first entries of the two item-id arrays. The tests treat COINS as consumable,
     * so it can be bought again after finishTransaction, and NO_ADS as restorable.
     */
    private static final String COINS = RBAppConstants.kIABCItemsIDs[0];
    private static final String NO_ADS = RBAppConstants.kIABNCItemsIDs[0];

    private BillingService store;

    @Before
    public void listProducts() throws Exception {
        // getInstance returns any instance the app already made during setup, so the products
        // listed here are the ones the app sees.
        store = BillingService.getInstance(activity);
        store.addProduct(COINS, "Coins", "0.99");
        store.addProduct(NO_ADS, "No ads", "1.99");
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private void buy(String productId) throws Exception {
        call("buyProduct", "{\"callback\": \"bought\", \"product_id\": \"" + productId + "\"}");
    }

    @Test
    public void retrieveProductsListsTheStoresProducts() throws Exception {
        call("retrieveProducts", "{\"callback\": \"products\"}");
        JSONObject answer = sent("products");
        assertTrue(answer.getBoolean("status"));
        JSONArray products = answer.getJSONArray("products");
        assertEquals(2, products.length());
        // The stub keeps products in a HashMap, so their order is not fixed, and the coins entry
        // is picked by id.
        JSONObject coins = products.getJSONObject(COINS.equals(products.getJSONObject(0).getString("id")) ? 0 : 1);
        assertEquals("Coins", coins.getString("title"));
        assertEquals("0.99", coins.getString("price"));

        goOffline();
        call("retrieveProducts", "{\"callback\": \"products\"}");
        // Offline, the stub's getSkuDetails returns null, which the app answers with status false.
        assertFalse(sent("products").getBoolean("status"));
    }

    @Test
    public void buyProductFailsUnpaidAndGoesThroughPaid() throws Exception {
        buy(COINS);
        assertNotNull(sent("failedTransaction"));

        store.setPaying(true);
        buy(COINS);
        JSONObject purchased = sent("productPurchased");
        assertEquals(COINS, purchased.getString("product_id"));
        assertEquals(store.getPurchases().get(COINS), purchased.getString("transaction_id"));
    }

    @Test
    public void buyProductRefusesOfflineAndUnlistedProducts() throws Exception {
        buy("com.example.unlisted");
        assertEquals("Product not available", sent("bought").getString("error"));
        assertEquals("Warning", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        goOffline();
        buy(COINS);
        assertFalse(sent("bought").getBoolean("status"));
        assertEquals("Internet connection not available", sent("bought").getString("error"));
        // An offline refusal is answered only on the request's callback, with no failedTransaction
        // message.
        assertTrue(sentAll("failedTransaction").isEmpty());
    }

    @Test
    public void restoreProductsDeliversOwnedNonConsumables() throws Exception {
        store.setPaying(true);
        buy(NO_ADS);
        call("finishTransaction", "{\"transaction_id\": \"" + sent("productPurchased").getString("transaction_id") + "\"}");

        call("restoreProducts", "{\"callback\": \"restored\"}");
        assertTrue(sent("restored").getBoolean("status"));
        // Two: one from the purchase and one from the restore, so finishing a non-consumable
        // leaves it owned.
        assertEquals(2, sentAll("productPurchased").size());
        assertEquals(NO_ADS, sent("productPurchased").getString("product_id"));
    }

    @Test
    public void iapReadyDeliversAnUnconsumedConsumableAgain() throws Exception {
        store.setPaying(true);
        buy(COINS);

        call("IAPReady", "{}");
        // Two: the purchase itself and its redelivery, since the unconsumed token is still among
        // the store's purchases.
        assertEquals(2, sentAll("productPurchased").size());
        assertEquals(COINS, sent("productPurchased").getString("product_id"));
    }

    @Test
    public void finishTransactionMakesAConsumableBuyableAgain() throws Exception {
        store.setPaying(true);
        buy(COINS);
        buy(COINS);
        // The stub refuses a product already owned, so the second buy fails until the token is
        // consumed.
        assertNotNull(sent("failedTransaction"));

        call("finishTransaction", "{\"transaction_id\": \"" + sent("productPurchased").getString("transaction_id") + "\"}");
        buy(COINS);
        assertEquals(2, sentAll("productPurchased").size());
    }
}
