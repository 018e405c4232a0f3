package com.valtavo.app.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory
{
    Map<String,Purchase> purchaseMap = new HashMap<>();
    Map<String, PurchaseInfo> skuMap = new HashMap<>();

    Inventory()
    {
    }

    /**
     * Reads skuMap, not purchaseMap. Returns null for an unknown sku.
     */
    public PurchaseInfo getPurchase(String sku)
    {
        return skuMap.get(sku);
    }

    List<String> getSkusOfType(String type)
    {
        List<String> res = new ArrayList<>();
        for(PurchaseInfo p : skuMap.values())
        {
            if (p.getItemType().equals(type)) res.add(p.getSku());
        }
        return res;
    }

    /**
     * Entries are keyed by sku, so a repeated sku replaces the earlier one.
     */
    void addPurchase(Purchase p)
    {
        purchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(PurchaseInfo d)
    {
        skuMap.put(d.getSku(), d);
    }
}
