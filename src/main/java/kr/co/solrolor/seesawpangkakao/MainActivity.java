/*
 * Unity activity that connects the game to the Kakao plugin and to in-app billing, and answers
 * JSON requests from Unity with JSON messages sent back to it. Unity requests and log calls are
 * posted as messages to handler, and handleMessage dispatches them by what code; a 10000 message
 * ends the activity. Billing runs as a chain of callbacks: iabInit creates mHelper and queries
 * inventory, each owned purchase is consumed, and purchase and consume results go to Unity as
 * BillingResponseSuccess or BillingResponseError. mExtraData, set on each purchase launch, is the
 * payload that purchases are checked against. onDestroy disposes of mHelper and sets it to null,
 * so callbacks that arrive later return early.
 */
package kr.co.solrolor.seesawpangkakao;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.kakao.unity.plugin.KakaoAndroid;
import com.kakao.unity.plugin.KakaoAndroidInterface;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerNativeActivity;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.solrolor.iab.IabHelper;
import kr.co.solrolor.iab.IabResult;
import kr.co.solrolor.iab.Inventory;
import kr.co.solrolor.iab.Purchase;
import kr.co.solrolor.iab.SkuDetails;
import kr.co.solrolor.util.IOnHandlerMessage;
import kr.co.solrolor.util.TextLog;
import kr.co.solrolor.util.WeakRefHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//------------------------------------------------------------------------------------
//	START RUNNING PROCESS
// 		Start Log
//		Get Country Iso of phone
//		Response to unity								: 	Response
//			*when unity need country iso, responses it to unity
//------------------------------------------------------------------------------------

public class MainActivity extends UnityPlayerNativeActivity implements KakaoAndroidInterface, IOnHandlerMessage{
	// Request Const
	class KeyString{
		/**
		 * Key whose value names the kind of request or response; CountryIso is the only kind that
		 * ProcessRequest answers.
		 */
		public static final String What = "What";
		
		public static final String CountryIso = "CountryIso";

		public static final String Data = "Data";
	}
	
	//	Response to Unity
	void Response(String jsonStr){
		// Unity receives this through the "Response" method of the object named in
		// CommonUtilities.
		CommonUtilities.SendMessageToUnity("Response", jsonStr);
	}
	/**
	 * Sends {"What":"CountryIso","Data":<mCountryIso>}; mCountryIso is set in onCreate, so this
	 * relies on onCreate having run.
	 */
	void ResponseCountryIso(){
		try {
			JSONObject jRes = new JSONObject();
			jRes.put(KeyString.What, KeyString.CountryIso);
			jRes.put(KeyString.Data, mCountryIso);
			Response(jRes.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//	Response to Unity
	
	// 	Iab
	public class IabStringKey{
		/**
		 * Field names of the billing JSON exchanged with Unity; action and result wrap each reply
		 * built by iabSendSuccess and iabSendError.
		 */
		public static final String action = "action";
		public static final String result = "result";
		
		public static final String publicKey = "publicKey";
		public static final String skuIds = "skuIds";
		public static final String productId = "productId";
		public static final String extraData = "extraData";
		
		public static final String purchaseDetails = "purchaseDetails";
		public static final String skuDetails = "skuDetails";

		public static final String purchase = "purchase";
		public static final String signature = "signature";
		public static final String response = "response";
		public static final String message = "message";

		/**
		 * Values of the action field; Consume is only sent back to Unity, because
		 * iabUnityExtension dispatches only Init and Purchase.
		 */
		public class Action {
			public static final String Init = "Init";
			public static final String Purchase = "Purchase";
			public static final String Consume = "Consume";
		}
	}

	/**
	 * Null until iabInit runs and again after onDestroy; the billing callbacks check it to stop
	 * once it is disposed, and iabPurchase throws if it is still null, which iabUnityExtension
	 * catches and prints.
	 */
	IabHelper mHelper;
	/**
	 * Request code passed to launchPurchaseFlow; onActivityResult offers each result to mHelper
	 * first and to Kakao only if mHelper does not take it.
	 */
	static final int RC_IAB_REQUEST = 20141028;
	// 	Iab
	
	WeakRefHandler handler = new WeakRefHandler(this);
	/**
	 * Set once in onCreate by getCountryIso and returned to Unity on request.
	 */
	String mCountryIso;
	/**
	 * Replaced on each iabPurchase; verifyDeveloperPayload compares purchase payloads against it,
	 * so a purchase launched earlier with different extraData fails the check.
	 */
	String mExtraData = "";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Each TextLog check posts a 10000 message that makes handleMessage finish the activity;
		// because the message is queued, onCreate still runs to the end first.
		super.onCreate(savedInstanceState);

		//	Log
		if (TextLog.check1())
			handler.sendEmptyMessage(10000);
		//	Log
		
		//	Kakao Start
		KakaoAndroid.plugin = this;
		// Gives the Kakao plugin this activity as its delegate and the launch intent's data URI.
		KakaoAndroid.uri = getIntent().getData();
		//	Kakao End

		// Log Check
		if (TextLog.check2(getPackageManager()))
			handler.sendEmptyMessage(10000);
		// Log Check

		//	Start
		mCountryIso = getCountryIso();
	}
	
	/**
	 * Turns logDebug output on or off; iabInit passes the flag's current value to IabHelper, so a
	 * later change does not reach a helper that already exists.
	 */
	public void SetDebugLog(boolean onOff)
	{
		CommonUtilities.mDebugLog = onOff;
	}

	/**
	 * Posts a 1000 message so that TextLog.init runs from handleMessage, queued together with any
	 * Log calls.
	 */
	public void LogInit(){
		handler.sendEmptyMessage(1000);
	}
	public void Log(String log){
		// Empty text is dropped before anything is posted.
		if (log.length() == 0)
			return;

		Message msg = new Message();
		// Code 1001 carries the text to TextLog.append in handleMessage.
		msg.what = 1001;
		msg.obj = log;
		handler.sendMessage(msg);
	}
	/**
	 * Dispatches by what code: 1000 and 1001 write the text log, 2000 runs a Unity request, and
	 * 10000 finishes the activity; any other code is ignored.
	 */
	public void handleMessage(Message inputMessage){
		switch (inputMessage.what){
		case 1000:
			TextLog.init();
			break;
		case 1001:
			TextLog.append((String)inputMessage.obj);
			break;
		case 2000:
			ProcessRequest((String)inputMessage.obj);
			break;
		case 10000:
			finish();
			break;
		}
	}
	
	//	Request from Unity
	public void Request(String reqStr){
		if (reqStr.length() == 0)
			return;

		// Posting defers ProcessRequest to handleMessage instead of running it in the caller.
		Message msg = new Message();
		msg.what = 2000;
		msg.obj = reqStr;
		handler.sendMessage(msg);
	}
	void ProcessRequest(String content){
		try {
			// Expects JSON with a What field, so {"What":"CountryIso"} leads to
			// ResponseCountryIso; an unknown kind gets no reply, and malformed JSON or a missing
			// What is printed and dropped.
			JSONObject jReq = new JSONObject(content);
			String what = jReq.getString(KeyString.What);
			
			if(what.equals(KeyString.CountryIso))
				ResponseCountryIso();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	//	Request from Unity

	//	Phone Country Iso
	String getCountryIso(){
		// Prefers the SIM country, then the network country, and uses the default locale's country
		// when the device has no phone type or both values are empty; for example, a device with
		// no phone type returns Locale.getDefault().getCountry().
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE){
			String countryCodeValue = tm.getSimCountryIso();
			if (countryCodeValue.length() > 0)
				return countryCodeValue;
			else {
				countryCodeValue = tm.getNetworkCountryIso();
				if (countryCodeValue.length() > 0)
					return countryCodeValue;
			}
		}

		return Locale.getDefault().getCountry();
	}
	//	Phone Country Iso
	
	//	Iab
	public void iabUnityExtension(String content)
	{
		// Routes billing JSON by its action field, with Init going to iabInit and Purchase to
		// iabPurchase; any other action is ignored, and any exception from either, JSON errors
		// included, is printed and swallowed.
		try {
			JSONObject jReq = new JSONObject(content);
			String action = jReq.getString(IabStringKey.action);
			if(action.equals(IabStringKey.Action.Init))
				iabInit(jReq);
			else if(action.equals(IabStringKey.Action.Purchase))
				iabPurchase(jReq);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void iabInit(JSONObject jReq) throws Exception{
		CommonUtilities.logDebug("iabInit()");

		// Blank entries in skuIds are skipped, so ["gem10","","gem50"] gives a list of two.
		JSONArray jArr = jReq.getJSONArray(IabStringKey.skuIds);
		ArrayList<String> skuList = new ArrayList<String>(); 
		for(int i = 0, n = jArr.length(); i < n; i++) {
			String itemId = jArr.optString(i);
			if(itemId != null && !itemId.isEmpty())
				skuList.add(itemId);
		}
		
		String base64EncodedPublicKey = jReq.getString(IabStringKey.publicKey);
		// An empty publicKey stops init with only a log line; Unity gets no error reply in this
		// case.
		if(base64EncodedPublicKey.isEmpty())
		{
			complain("iabInit() - no publicKey");
			return;
		}

		// Create the helper, passing it our context and the public key to verify signatures with
		CommonUtilities.logDebug("Creating IAB helper.");
		// The debug flag is read at this point, so SetDebugLog must come before iabInit to affect
		// IabHelper logging.
		mHelper = new IabHelper(this, base64EncodedPublicKey, CommonUtilities.mDebugLog, CommonUtilities.TAG);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		CommonUtilities.logDebug("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				CommonUtilities.logDebug("Setup finished.");

				// A setup failure is sent to Unity as an Init error carrying the helper's response
				// code and message.
				if (!result.isSuccess()) {
					// Oh no, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					iabSendError(IabStringKey.Action.Init, result.getResponse(), result.getMessage());
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				CommonUtilities.logDebug("Setup successful. Querying inventory.");
				// Asks for the inventory together with skuList; the result arrives in
				// mGotInventoryListener, which completes the Init reply.
				mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
			}
		});
	}
	
	public void iabPurchase(JSONObject jReq) throws Exception{
		// Both fields are required; a missing one throws JSONException before mExtraData is
		// changed or the purchase flow starts.
		String productId = jReq.getString(IabStringKey.productId);
		mExtraData = jReq.getString(IabStringKey.extraData);
		// extraData is passed as the developer payload of the purchase
    	mHelper.launchPurchaseFlow(this, productId, RC_IAB_REQUEST, mPurchaseFinishedListener, mExtraData );
	}

	/**
	 * Sends {"action":<action>,"result":<jResult>} to Unity's BillingResponseSuccess.
	 */
	public void iabSendSuccess(String action, JSONObject jResult ){
		try {
			JSONObject jMsg = new JSONObject();
			jMsg.put(IabStringKey.action, action);
			jMsg.put(IabStringKey.result, jResult);
			CommonUtilities.SendMessageToUnity("BillingResponseSuccess", jMsg.toString());

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends {"action":...,"result":{"response":code,"message":text}} to Unity's
	 * BillingResponseError; the purchase listener uses code -100 for a payload mismatch.
	 */
	public void iabSendError(String action, int responseCode, String responseMessage){
		try {
			JSONObject jErrorMsg = new JSONObject();
			jErrorMsg.put(IabStringKey.response, responseCode);
			jErrorMsg.put(IabStringKey.message, responseMessage);

			JSONObject jMsg = new JSONObject();
			jMsg.put(IabStringKey.action, action);
			jMsg.put(IabStringKey.result, jErrorMsg);
			CommonUtilities.SendMessageToUnity("BillingResponseError", jMsg.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    	// Completes Init by starting consumption of owned purchases and then sending Unity all
    	// purchases and all SKU details in one success reply, without waiting for the consume
    	// results.
    	public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
    		CommonUtilities.logDebug("Query inventory finished.");

    		// Have we been disposed of in the meantime? If so, quit.
    		if (mHelper == null) return;

    		// Is it a failure?
    		if (result.isFailure()) {
    			complain("Failed to query inventory: " + result);
    			iabSendError(IabStringKey.Action.Init, result.getResponse(), result.getMessage());
    			return;
    		}

    		CommonUtilities.logDebug("Query inventory was successful.");

    		// Consume the static test purchase if its payload matches
    		Purchase testPurchase = inventory.getPurchase("android.test.purchased");
    		// The test purchase is consumed here only if its payload matches mExtraData, but the
    		// loop below queues every owned purchase without a payload check.
    		if (testPurchase != null && verifyDeveloperPayload(testPurchase)) {
    			CommonUtilities.logDebug("We have android.test.purchased. Consuming it.");
    			mHelper.consumeAsync(testPurchase, mConsumeFinishedListener);
    		}

    		// Each owned purchase is queued for consumption, and each result arrives in
    		// mConsumeFinishedListener.
    		for (Purchase purchase : inventory.getAllPurchases()){
    			CommonUtilities.logDebug("We have purchase. Consuming it.");
    			mHelper.consumeAsync(purchase, mConsumeFinishedListener);
    		}

    		CommonUtilities.logDebug("Initial inventory query finished; enabling main UI.");

    		// Initial inventory query finished, return success
    		try {
    			// The reply has the form {"purchaseDetails":[...],"skuDetails":[...]}, where each
    			// entry is the raw JSON of a purchase or a SKU; one parse failure drops the whole
    			// reply.
    			JSONObject jMsg = new JSONObject();
    			JSONArray jaPurchases = new JSONArray();
    			for (Purchase purchase : inventory.getAllPurchases()){
    				jaPurchases.put(new JSONObject(purchase.getJson()));
    			}
    			jMsg.put(IabStringKey.purchaseDetails, jaPurchases);

    			JSONArray jaProducts = new JSONArray();
    			for (SkuDetails sku : inventory.getAllSkus())
    				jaProducts.put(new JSONObject(sku.getJson()));
    			jMsg.put(IabStringKey.skuDetails, jaProducts);

    			iabSendSuccess( IabStringKey.Action.Init, jMsg);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    	// Checks run in order: a disposed helper, a billing failure, then a payload match against
    	// mExtraData; only a purchase that passes all three is consumed and reported.
    	public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
    		CommonUtilities.logDebug("Purchase finished: " + result + ", purchase: " + purchase);


			// Have we been disposed of in the meantime? If so, quit.
    		if (mHelper == null) return;

    		if (result.isFailure()) {
    			complain("Error purchasing: " + result);
    			iabSendError(IabStringKey.Action.Purchase, result.getResponse(), result.getMessage());
    			return;
    		}
    		if (!verifyDeveloperPayload(purchase)) {
    			complain("Error purchasing. Authenticity verification failed.");
    			// Code -100 tells Unity that the payload check failed rather than the purchase
    			// flow itself.
    			iabSendError(IabStringKey.Action.Purchase, -100, "Error purchasing. Authenticity verification failed.");
    			return;
    		}

    		CommonUtilities.logDebug("Purchase successful.");
    		{
    			// consume it right away
    			CommonUtilities.logDebug("Purchase is consumable. Starting consumption.");
        		
    			// The success reply below is sent right after consumption starts, without waiting
    			// for it; Unity later gets a separate Consume reply or error.
    			mHelper.consumeAsync(purchase, mConsumeFinishedListener);

    			try {
    				JSONObject jMsg = new JSONObject();
    				// Sends the raw purchase JSON with its signature, as
    				// {"purchase":{...},"signature":"..."}.
    				jMsg.put(IabStringKey.purchase, new JSONObject(purchase.getJson()));
        			jMsg.put(IabStringKey.signature, purchase.getSignature());
    				iabSendSuccess( IabStringKey.Action.Purchase, jMsg);
    			} catch (JSONException e) {
        			e.printStackTrace();
    			}
    		}
    	}
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    	public void onConsumeFinished(Purchase purchase, IabResult result) {
    		// Consumes started both by the inventory query and by a purchase end here; a failure
    		// goes to Unity as a Consume error, and a success sends the purchase JSON as a Consume
    		// reply.
    		CommonUtilities.logDebug("Consumption finished. Purchase: " + purchase + ", result: " + result);

    		// Have we been disposed of in the meantime? If so, quit.
    		if (mHelper == null) return;

    		if (result.isSuccess()) {
    			CommonUtilities.logDebug("Consumption successful. Provisioning.");
    		}
    		else {
    			complain("Error while consuming: " + result);
    			iabSendError(IabStringKey.Action.Consume, result.getResponse(), result.getMessage());
    			return;
    		}
    		CommonUtilities.logDebug("End consumption flow.");

    		try {
    			JSONObject jMsg = new JSONObject();
    			jMsg.put(IabStringKey.purchase, new JSONObject(purchase.getJson()));
    			iabSendSuccess(IabStringKey.Action.Consume, jMsg);
    		} catch (JSONException e) {
    			e.printStackTrace();
    		}
    	}
    };

    // We're being destroyed. It's important to dispose of the helper here!
    @Override
    public void onDestroy() {
        // Disposing of mHelper and setting it to null makes any callback that arrives afterwards
        // return at its null check.
        super.onDestroy();

        // very important:
        CommonUtilities.logDebug("Destroying helper.");
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    void complain(String message) {
        // Writes to the error log only and sends nothing to Unity.
        Log.e(CommonUtilities.TAG, "**** IAB Error: " + message);
    }

    boolean verifyDeveloperPayload(Purchase p) {
        // A null payload fails, because equals on the non-null mExtraData returns false for null.
        String payload = p.getDeveloperPayload();

        // The payload must match the extraData sent when the purchase was launched
        return mExtraData .equals(payload);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Billing sees the result first; when there is no helper, or the helper does not claim the
    	// request, the result goes to the Kakao plugin instead.
    	CommonUtilities.logDebug("onActivityResult(" + requestCode + "," + resultCode + "," + data);

        // Pass on the activity result to the helper for handling
        if (mHelper == null || !mHelper.handleActivityResult(requestCode, resultCode, data)) {
            // not handled by billing, pass it on to Kakao
        	KakaoAndroid.getInstance().activityResult(this, requestCode, resultCode, data);
        }
        else {
        	CommonUtilities.logDebug("onActivityResult handled by IABUtil.");
        }
    }
    
	//	Iab
    
    //	Kakao Delegate Function
    @Override
    public void sendMessage(String target, String message, String param) {
        // Kakao plugin callbacks go straight to the named Unity target, unlike CommonUtilities,
        // which always sends to its fixed object.
        UnityPlayer.UnitySendMessage(target, message, param);
    }

    @Override
    public void kakaoUnityExtension(String permissions) {
        // Hands the string from Unity to the Kakao plugin to run with this activity.
        KakaoAndroid.getInstance().execute(this, permissions);
    }
    //	Kakao Delegate Function
}
