/*
 * Parses one store JSON string into sku, title and price, all kept as strings; a missing key makes
 * the constructor throw JSONException, which RBIABManager treats as a failed retrieval.
 */
package it.galsatia.redbitsdk.iabhelperutils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One product's details, as the store's JSON gives them.
 */
public class SkuDetails {

    private final String sku;
    private final String title;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        title = o.getString("title");
        price = o.getString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return price;
    }
}
