/*
 * Parses one purchase's JSON once, in the constructor, into final fields, and keeps the raw JSON
 * text and the signature unchanged beside them. Every getter returns a stored value, so a Purchase
 * never changes after it is built.
 */
package com.privera.android.horque.iab;

import org.json.JSONException;
import org.json.JSONObject;

/** One purchase as Google Play reports it: its signed JSON (INAPP_PURCHASE_DATA) and signature. */
public class Purchase {
    private final String mItemType;
    private final String mOrderId;
    private final String mPackageName;
    private final String mSku;
    private final long mPurchaseTime;
    private final int mPurchaseState;
    private final String mDeveloperPayload;
    private final String mToken;
    private final boolean mIsAutoRenewing;
    private final String mOriginalJson;
    private final String mSignature;

    Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        mItemType = itemType;
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        // The JSONObject constructor throws JSONException on text it cannot parse, and the
        // constructor lets it through, so no Purchase is built from unparsable data.
        JSONObject o = new JSONObject(mOriginalJson);
        // The opt readers return "", 0 or false for a missing key instead of throwing, so a
        // purchase with absent fields still builds, holding those defaults.
        mOrderId = o.optString("orderId");
        mPackageName = o.optString("packageName");
        mSku = o.optString("productId");
        mPurchaseTime = o.optLong("purchaseTime");
        mPurchaseState = o.optInt("purchaseState");
        mDeveloperPayload = o.optString("developerPayload");
        // The token is taken from "token" when that key is present, otherwise from
        // "purchaseToken", and is "" when neither exists.
        mToken = o.optString("token", o.optString("purchaseToken"));
        mIsAutoRenewing = o.optBoolean("autoRenewing");
    }

    public String getItemType() {
        return mItemType;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public long getPurchaseTime() {
        return mPurchaseTime;
    }

    public int getPurchaseState() {
        return mPurchaseState;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getToken() {
        return mToken;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public boolean isAutoRenewing() {
        return mIsAutoRenewing;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + mItemType + "):" + mOriginalJson;
    }
}
