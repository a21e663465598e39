// Stand-in for Google Play's billing service: an in-memory store, no server. Its products are
// listed by whoever plays the store; it answers product details only while a network is
// connected; a purchase is refused (unpaid) unless that caller has made the store pay; a paid
// purchase stays owned, with a token, until it is consumed.
package com.android.vending.billing;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BillingService {

    private static BillingService mInstance;

    private final Context context;
    private final Map<String, String> products = new HashMap<String, String>();
    private final Map<String, String> owned = new HashMap<String, String>();
    private boolean paying;

    private BillingService(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized BillingService getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new BillingService(context);
        }
        return mInstance;
    }

    /** Lists a product in the store; for whoever plays the store. */
    public synchronized void addProduct(String productId, String title, String price) throws JSONException {
        products.put(productId, new JSONObject().put("productId", productId).put("type", "inapp")
                .put("title", title).put("price", price).toString());
    }

    /** Makes purchases go through; for whoever plays the store. */
    public synchronized void setPaying(boolean paying) {
        this.paying = paying;
    }

    /** The details JSON of each listed product among the ids, or null while offline. */
    public synchronized ArrayList<String> getSkuDetails(List<String> productIds) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        if (network == null || !network.isConnectedOrConnecting()) {
            return null;
        }
        ArrayList<String> details = new ArrayList<String>();
        for (String id : productIds) {
            if (products.containsKey(id)) {
                details.add(products.get(id));
            }
        }
        return details;
    }

    /** The purchase's token, or null when it is refused: unpaid, not listed or already owned. */
    public synchronized String purchase(String productId) {
        if (!paying || !products.containsKey(productId) || owned.containsKey(productId)) {
            return null;
        }
        String token = UUID.randomUUID().toString();
        owned.put(productId, token);
        return token;
    }

    /** The owned products' tokens, by product id. */
    public synchronized Map<String, String> getPurchases() {
        return new HashMap<String, String>(owned);
    }

    public synchronized void consume(String token) {
        owned.values().remove(token);
    }
}
