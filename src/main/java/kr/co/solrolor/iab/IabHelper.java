/*
 * Talks to Google Play's in-app billing v3 service over a bound connection. startSetup binds the
 * service and reports whether v3 in-app items are supported; after that, launchPurchaseFlow,
 * queryInventoryAsync and consumeAsync call the bound mService. A buy runs through the caller's
 * activity, so its answer arrives when that activity passes its result to handleActivityResult.
 * handleActivityResult checks the signed purchase data against the base64 RSA public key, as
 * queryInventory also does for owned items. Inventory queries and consumes run on new threads and
 * post their listeners back to the main looper through mHandler, and dispose unbinds.
 */
package kr.co.solrolor.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// In-app billing v3 through Google Play's billing service
public class IabHelper {
	// Response codes: 0 OK, 1 user canceled, 3 billing unavailable; ours: -1001 service call failed, -1003 bad signature
	static final String ITEM_TYPE_INAPP = "inapp";

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	/**
	 * Application context taken in the constructor rather than the caller's context; binding,
	 * unbinding and the package name all go through it.
	 */
	Context mContext;
	String mSignatureBase64, mDebugTag;
	boolean mDebugLog;
	/**
	 * Null until onServiceConnected runs and null again after a disconnect or dispose; any service
	 * call made then throws and is reported as -1001.
	 */
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Request code and listener of the last purchase flow that got a buy intent;
	 * handleActivityResult matches incoming results against them.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;
	/**
	 * Bound to the main looper, so listeners of the async calls run on the UI thread whichever
	 * thread finished the work.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());

	public IabHelper(Context ctx, String base64PublicKey, boolean debugLog, String debugTag) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
		mDebugLog = debugLog;
		mDebugTag = debugTag;
	}

	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(mDebugTag, msg);
	}

	// Binds the billing service and checks in-app billing v3 support
	public void startSetup(OnIabSetupFinishedListener listener) {
		// Lives only while bound: the service field is set on connect and cleared on disconnect,
		// and the listener is called from the connect callback.
		ServiceConnection conn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			// Android calls this on the main thread once bound. Any exception from
			// isBillingSupported becomes -1001, and the listener gets the raw code, with 0 meaning
			// v3 in-app is supported.
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = -1001;
				}
				logDebug("Billing v3 support: " + response);
				listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
			}
		};
		// Android rejects implicit intents in bindService, so the Play Store package is set
		// explicitly.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// The connection is kept only when binding starts. On a false return the listener hears 3
		// at once and onServiceConnected never runs.
		if (mContext.bindService(intent, conn, Context.BIND_AUTO_CREATE))
			mServiceConn = conn;
		else
			listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
	}

	/**
	 * Before setup, or on a second call, mServiceConn is null, so only the fields are cleared.
	 */
	public void dispose() {
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
		int response;
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			response = buyIntentBundle.getInt("RESPONSE_CODE");
			if (response == 0) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored only when a buy intent came back. A failed launch leaves the previous
				// flow's code and listener in place.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				// The answer comes to act's onActivityResult, which has to forward it to
				// handleActivityResult with the same request code.
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		} catch (Exception e) {
			response = -1001;
		}
		// Reached on a non-zero code or an exception; for example, -1001 when mService is still
		// null. The purchase is always null here.
		listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku), null);
	}

	// Takes the buy screen's answer to our own request code
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Other request codes give false, so the caller can route them elsewhere.
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;

		// Example: RESULT_CANCELED gives 1 whatever the data holds, while RESULT_OK with no
		// RESPONSE_CODE extra counts as 0.
		int response = data == null || resultCode != Activity.RESULT_OK ? 1 : data.getIntExtra("RESPONSE_CODE", 0);
		Purchase purchase = null;
		if (response == 0) {
			// A signature that fails to verify turns success into -1003 with a null purchase.
			purchase = verify(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
			if (purchase == null)
				response = -1003;
		}
		mPurchaseListener.onIabPurchaseFinished(new IabResult(response, "Purchase answered."), purchase);
		return true;
	}

	// The purchase, when its signature holds against the public key
	Purchase verify(String purchaseData, String signature) {
		// Any failure lands in the empty catch and gives null, just like a signature mismatch;
		// this covers a bad key or signature base64, null data, or JSON that Purchase cannot
		// parse.
		try {
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			sig.update(purchaseData.getBytes());
			if (sig.verify(Base64.decode(signature, Base64.DEFAULT)))
				return new Purchase(purchaseData, signature);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * inv is filled on the worker thread and handed to the listener even when the result is a
	 * failure, so it may then be partly filled.
	 */
	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener) {
		new Thread(() -> {
			Inventory inv = new Inventory();
			IabResult result = queryInventory(querySkuDetails, moreSkus, inv);
			mHandler.post(() -> listener.onQueryInventoryFinished(result, inv));
		}).start();
	}

	IabResult queryInventory(boolean querySkuDetails, List<String> moreSkus, Inventory inv) {
		try {
			// Owned items come back as two parallel lists, data and signatures, matched by index.
			Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
			int response = owned.getInt("RESPONSE_CODE");
			if (response != 0)
				return new IabResult(response, "Error querying owned items.");
			ArrayList<String> purchaseDataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Items whose signature fails are dropped without a report; if the same sku appears
			// twice, the later one wins in the map.
			for (int i = 0; i < purchaseDataList.size(); i++) {
				Purchase purchase = verify(purchaseDataList.get(i), signatureList.get(i));
				if (purchase != null)
					inv.mPurchaseMap.put(purchase.getSku(), purchase);
			}

			if (querySkuDetails) {
				// Details are requested for the owned skus plus moreSkus. For example, owned
				// android.test.purchased with moreSkus [more] asks for both ids; a null moreSkus
				// throws in addAll and becomes -1001.
				ArrayList<String> skuList = new ArrayList<String>(inv.mPurchaseMap.keySet());
				skuList.addAll(moreSkus);
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
				Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
				response = skuDetails.getInt("RESPONSE_CODE");
				if (response != 0)
					return new IabResult(response, "Error querying sku details.");
				for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
					SkuDetails details = new SkuDetails(json);
					inv.mSkuMap.put(details.getSku(), details);
				}
			}
		} catch (Exception e) {
			// The message carries the exception's text so the cause shows in the result.
			return new IabResult(-1001, "Error refreshing inventory: " + e);
		}
		return new IabResult(0, "Inventory refresh successful.");
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		new Thread(() -> {
			int response;
			try {
				// Consumes by the purchase token, and the listener gets the service's code
				// unchanged, or -1001 if the call throws.
				response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
			} catch (Exception e) {
				response = -1001;
			}
			IabResult result = new IabResult(response, "Consumed sku " + purchase.getSku());
			mHandler.post(() -> listener.onConsumeFinished(purchase, result));
		}).start();
	}
}
