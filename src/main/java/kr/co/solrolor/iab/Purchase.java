/*
 * Parses a signed purchase's JSON into sku, token and developer payload, keeping the raw JSON and
 * signature. Missing fields become empty strings through optString, while text that is not JSON
 * makes the constructor throw JSONException.
 */
package kr.co.solrolor.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
	String mJson, mSignature, mSku, mToken, mDeveloperPayload;

	public Purchase(String json, String signature) throws JSONException {
		JSONObject o = new JSONObject(json);
		mSku = o.optString("productId");
		mToken = o.optString("purchaseToken");
		mDeveloperPayload = o.optString("developerPayload");
		mJson = json;
		mSignature = signature;
	}

	public String getSku() { return mSku; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getJson() { return mJson; }
	public String getSignature() { return mSignature; }
}
