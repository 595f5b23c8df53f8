package com.dalratro.call.thailand.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Google Play billing helper (a billing service, not rebuilt): one purchase, its
 * order JSON (packageName, productId, purchaseToken) and the signature over that JSON.
 */
public class Purchase {

    private final String mOriginalJson;

    private final String mSignature;

    private final String mPackageName;

    private final String mToken;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject o = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mPackageName = o.optString("packageName");
        mToken = o.optString("purchaseToken");
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getToken() {
        return mToken;
    }
}
