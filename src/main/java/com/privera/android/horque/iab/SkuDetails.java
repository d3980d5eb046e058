package com.privera.android.horque.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** One product as Google Play's getSkuDetails describes it (an entry of DETAILS_LIST). */
public class SkuDetails {
    private final String mItemType;
    private final String mSku;
    private final String mPrice;
    private final String mJson;

    /**
     * As in Purchase, a missing "productId" or "price" reads as "". Only unparseable JSON throws.
     */
    SkuDetails(String itemType, String jsonSkuDetails) throws JSONException {
        mItemType = itemType;
        mJson = jsonSkuDetails;
        JSONObject o = new JSONObject(mJson);
        mSku = o.optString("productId");
        mPrice = o.optString("price");
    }

    public String getSku() {
        return mSku;
    }

    /** The localized price, formatted by Google Play, e.g. "$2.99". */
    public String getPrice() {
        return mPrice;
    }

    @Override
    public String toString() {
        return "SkuDetails:" + mJson;
    }
}
