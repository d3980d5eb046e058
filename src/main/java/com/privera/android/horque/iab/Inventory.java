package com.privera.android.horque.iab;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Products and purchases, by SKU, in the order Google Play listed them. */
public class Inventory {
    /**
     * Insertion-ordered maps keep SKUs in the order they were added. Adding a SKU a second time
     * replaces its entry but keeps its first position.
     */
    public Map<String, SkuDetails> mSkuMap = new LinkedHashMap<String, SkuDetails>();
    private Map<String, Purchase> mPurchaseMap = new LinkedHashMap<String, Purchase>();

    public Inventory() {
    }

    /** The SKUs this inventory holds a purchase for. */
    public List<String> getAllOwnedSkus() {
        // Returns a copy, so callers can change the list without changing the inventory.
        return new ArrayList<String>(mPurchaseMap.keySet());
    }

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /** The purchase of the given SKU, or null. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    public void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    public void erasePurchase(String sku) {
        mPurchaseMap.remove(sku);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
