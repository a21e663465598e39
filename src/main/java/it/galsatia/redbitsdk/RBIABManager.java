/*
 * Wraps the BillingService store in a process-wide singleton and reports results as local
 * broadcasts rather than return values. A purchase, a re-delivery of an unconsumed consumable and
 * a restore all end in the same productPurchased broadcast, so a receiver sees the same
 * transaction_id again for an item it got before it was finished. Consumables stay owned until
 * finishTransaction consumes them, which is what lets checkConsumable deliver them again;
 * non-consumables are never consumed here.
 */
package it.galsatia.redbitsdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.BillingService;

import it.galsatia.redbitsdk.iabhelperutils.SkuDetails;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONException;

/**
 * The in-app purchases. Each purchase that the game must deliver goes out as a productPurchased
 * broadcast with product_id and transaction_id (the purchase's token).
 */
public class RBIABManager {

    /**
     * Called with false and null when the store returns no details or any detail fails to parse;
     * otherwise with true and one entry per JSON string returned.
     */
    public interface OnProductsRetrievedListener {
        void onProductsRetrieved(boolean status, ArrayList<SkuDetails> products);
    }

    private static RBIABManager mInstance = null;

    private final Context context;
    private final BillingService store;

    private RBIABManager(Context context) {
        this.context = context;
        store = BillingService.getInstance(context);
    }

    /**
     * Only the first call's context is used; later calls get the same instance whatever context
     * they pass.
     */
    public static RBIABManager getInstance(Context context) {
        if (null == mInstance) {
            synchronized (RBIABManager.class) {
                if (null == mInstance) { mInstance = new RBIABManager(context); }
            }
        }
        return mInstance;
    }

    private void productPurchased(String productId, String token) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("productPurchased")
                .putExtra("product_id", productId)
                .putExtra("transaction_id", token));
    }

    public void buyProduct(String productId) {
        // A non-null token means the store completed the purchase; that token becomes the
        // transaction id which finishTransaction later matches.
        String token = store.purchase(productId);
        if (token != null) {
            productPurchased(productId, token);
        } else {
            // failedTransaction carries no extras, so a receiver cannot tell which product failed.
            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("failedTransaction"));
        }
    }

    public void retrieveProducts(OnProductsRetrievedListener listener) {
        // Copied into an ArrayList because the list from Arrays.asList is fixed-size and addAll on
        // it would throw.
        ArrayList<String> ids = new ArrayList<String>(Arrays.asList(RBAppConstants.kIABCItemsIDs));
        ids.addAll(Arrays.asList(RBAppConstants.kIABNCItemsIDs));

        ArrayList<String> details = store.getSkuDetails(ids);
        if (details == null) {
            listener.onProductsRetrieved(false, null);
            return;
        }
        ArrayList<SkuDetails> products = new ArrayList<SkuDetails>();
        try {
            // One entry that does not parse discards the whole list, not just that product.
            for (String json : details) {
                products.add(new SkuDetails(json));
            }
        } catch (JSONException e) {
            RBUtils.debugLog("RBIABManager::retrieveProducts " + e.getMessage());
            listener.onProductsRetrieved(false, null);
            return;
        }
        listener.onProductsRetrieved(true, products);
    }

    /**
     * A consumable bought but not yet consumed was not delivered yet: it is delivered again.
     */
    public void checkConsumable() {
        deliverOwned(RBAppConstants.kIABCItemsIDs);
    }

    public void restoreProducts() {
        deliverOwned(RBAppConstants.kIABNCItemsIDs);
    }

    private void deliverOwned(String[] productIds) {
        Map<String, String> owned = store.getPurchases();
        for (String id : productIds) {
            // Only ids from the given array are delivered, so checkConsumable never re-sends a
            // non-consumable. Example: owned {coins_small: t1, remove_ads: t2} gives
            // checkConsumable one broadcast, coins_small with t1, and restoreProducts one,
            // remove_ads with t2.
            if (owned.containsKey(id)) {
                productPurchased(id, owned.get(id));
            }
        }
    }

    /**
     * A consumable is consumed, so it can be bought again; a non-consumable stays owned.
     */
    public void finishTransaction(String transactionId) {
        for (Map.Entry<String, String> purchase : store.getPurchases().entrySet()) {
            // The token must match and the product must be a consumable; a remove_ads token
            // matches but is left owned, so restoreProducts can still find it.
            if (purchase.getValue().equals(transactionId)
                    && Arrays.asList(RBAppConstants.kIABCItemsIDs).contains(purchase.getKey())) {
                store.consume(transactionId);
            }
        }
    }
}
