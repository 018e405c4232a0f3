/*
 * Parses a purchase's JSON once in the constructor into the fields the getters return, keeping the
 * raw JSON and the signature alongside.
 */
package com.valtavo.app.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Play reports it: its JSON data and the signature over that data.
 */
public class PurchaseInfo {
    String itemType;
    String orderId;
    String packageName;
    String sku;
    String developerPayload;
    String token;
    String originalJson;
    String signature;

    /**
     * Throws JSONException when the text is not a JSON object; missing keys read as empty strings
     * through optString.
     */
    public PurchaseInfo(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        orderId = o.optString("orderId");
        packageName = o.optString("packageName");
        // The sku comes from Play's productId key.
        sku = o.optString("productId");
        developerPayload = o.optString("developerPayload");
        // Prefers "token", falls back to "purchaseToken", and is "" when neither key exists.
        token = o.optString("token", o.optString("purchaseToken"));
        this.signature = signature;
    }

    public String getItemType() { return itemType; }
    public String getOrderId() { return orderId; }
    public String getPackageName() { return packageName; }
    public String getSku() { return sku; }
    public String getDeveloperPayload() { return developerPayload; }
    public String getToken() { return token; }
    public String getSignature() { return signature; }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
