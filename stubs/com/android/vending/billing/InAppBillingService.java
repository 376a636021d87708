// Stand-in for Google Play's billing service: it owns nothing and answers every buy unpaid, unless a test's own call
// (own, buyIntent) says otherwise.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.os.Bundle;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingService extends IInAppBillingService.Stub {
	final ArrayList<String> mTokens = new ArrayList<String>(), mData = new ArrayList<String>(), mSignatures = new ArrayList<String>();
	public PendingIntent buyIntent;

	public synchronized void own(String purchaseData, String signature) throws JSONException {
		mTokens.add(new JSONObject(purchaseData).getString("purchaseToken"));
		mData.add(purchaseData);
		mSignatures.add(signature);
	}

	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return apiVersion == 3 && "inapp".equals(type) ? 0 : 3;
	}

	/**
	 * Answers every id with only productId and type, where Google Play adds price, title and
	 * description.
	 */
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST"))
			details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"type\":" + JSONObject.quote(type) + "}");
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	/**
	 * Ignores sku and payload, unlike Google Play, which builds the buy for that item.
	 */
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle b = response(buyIntent == null ? 1 : 0);
		b.putParcelable("BUY_INTENT", buyIntent);
		return b;
	}

	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>(mData));
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>(mSignatures));
		return b;
	}

	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int i = mTokens.indexOf(purchaseToken);
		if (i < 0)
			return 8;
		mTokens.remove(i);
		mData.remove(i);
		mSignatures.remove(i);
		return 0;
	}

	static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
}
