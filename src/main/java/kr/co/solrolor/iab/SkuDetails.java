/*
 * Keeps a sku-details JSON string with its productId, which is empty when absent; text that is not
 * JSON throws JSONException.
 */
package kr.co.solrolor.iab;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
	String mJson, mSku;

	public SkuDetails(String json) throws JSONException {
		mSku = new JSONObject(json).optString("productId");
		mJson = json;
	}

	public String getSku() { return mSku; }
	public String getJson() { return mJson; }
}
