/*
 * Holds in-memory billing data keyed by sku: one map for owned purchases and one for sku details,
 * filled through the package-private add methods.
 */
package com.valtavo.app.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
    Map<String,PurchaseInfo> purchaseMap = new HashMap<>();
    Map<String, PurchaseInfo> skuMap = new HashMap<>();

    Inventory()
    {
    }

    /**
     * The owned purchase of the sku, or null.
     */
    public PurchaseInfo getPurchase(String sku)
    {
        return purchaseMap.get(sku);
    }

    /**
     * Scans the details map and keeps skus whose item type equals the argument; an empty list
     * means no match, and the order follows the HashMap.
     */
    List<String> getSkusOfType(String type)
    {
        List<String> res = new ArrayList<>();
        for(PurchaseInfo p : skuMap.values())
        {
            if (p.getItemType().equals(type)) res.add(p.getSku());
        }
        return res;
    }

    void addPurchase(PurchaseInfo p)
    {
        // A second purchase with the same sku replaces the first.
        purchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(PurchaseInfo d)
    {
        // Keyed by sku like purchaseMap, so later details overwrite earlier ones.
        skuMap.put(d.getSku(), d);
    }
}
