/*
 * Robolectric tests drive MainActivity the way Unity would and read what it sends back from the
 * UnitySendMessage log tag. UnityHost.putBilling binds InAppBillingService for Google Play's
 * billing intent. makeKeys gives each test new RSA keys, sign signs purchase JSON with the private
 * key, and Init receives the public key, so verification passes or fails as a test chooses. settle
 * runs the main looper between steps so posted work and worker threads finish before the
 * assertions.
 */
package kr.co.solrolor.seesawpangkakao;

import static kr.co.solrolor.seesawpangkakao.UnityHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.telephony.TelephonyManager;

import com.android.vending.billing.InAppBillingService;
import com.kakao.unity.plugin.KakaoAndroid;

import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * BUY asks for gem with extraData x, the same payload purchase("x") carries. NO_KEY is an Init
	 * without a key or skus, and SUCCESS is the prefix of each success line.
	 */
	static final String BUY = json("{'action':'Purchase','productId':'gem','extraData':'x'}"), NO_KEY = json("{'action':'Init','publicKey':'','skuIds':[]}"),
			SUCCESS = "MobileManager.BillingResponseSuccess {'action':";
	/**
	 * A field initializer, so each test gets its own billing service registered for the bind
	 * intent.
	 */
	InAppBillingService billing = UnityHost.putBilling();
	KeyPair keys;
	ActivityController<MainActivity> controller;
	MainActivity activity;

	/**
	 * Lets JSON be written in Java literals with single quotes; every apostrophe in the text is
	 * swapped too.
	 */
	static String json(String text) {
		return text.replace('\'', '"');
	}

	MainActivity launch(Intent intent) throws Exception {
		// setup drives create, start and resume; settle then lets billing setup and any posted
		// callbacks finish.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		settle();
		return activity = controller.get();
	}

	/**
	 * Each message sent to Unity, as "Object.Method param", with lines in send order.
	 */
	static String received() {
		return ShadowLog.getLogsForTag("UnitySendMessage").stream().map(item -> item.msg + "\n").collect(Collectors.joining());
	}

	@Test
	public void startHandsKakaoTheActivityAndUriAndClosesOnCheatTool() throws Exception {
		Uri uri = Uri.parse("kakao://exec");
		assertFalse(launch(new Intent(Intent.ACTION_VIEW, uri)).isFinishing());
		assertSame(activity, KakaoAndroid.plugin);
		assertEquals(uri, KakaoAndroid.uri);
		PackageInfo tool = new PackageInfo();
		tool.packageName = "cc.madkite.freedom";
		// This package is one of TextLog.TOOLS, so the next launch is expected to finish the
		// activity at once.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(tool);
		assertTrue(launch(null).isFinishing());
	}

	@Test
	public void countryIsoIsSimElseNetworkElseLocaleCountry() throws Exception {
		ShadowTelephonyManager telephony = shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class));
		telephony.setSimCountryIso("kr");
		telephony.setNetworkCountryIso("jp");
		String request = json("{'What':'CountryIso'}");
		// The empty request is expected to send nothing. Then SIM kr gives kr, a cleared SIM falls
		// back to network jp, and with both cleared the locale's US is expected.
		launch(null).Request("");
		activity.Request(request);
		telephony.setSimCountryIso("");
		launch(null).Request(request);
		telephony.setNetworkCountryIso("");
		launch(null).Request(request);
		settle();
		String answer = json("MobileManager.Response {'What':'CountryIso','Data':'%s'}\n");
		assertEquals(String.format(answer + answer + answer, "kr", "jp", "US"), received());
	}

	@Test
	public void setDebugLogTurnsDebugLinesOnAndOff() throws Exception {
		launch(null).SetDebugLog(true);
		activity.iabUnityExtension(NO_KEY);
		// With debug on, the first Unity-tag line is expected to be iabInit(); once debug is off,
		// the same call leaves one line, so that line is gone.
		assertEquals("iabInit()", ShadowLog.getLogsForTag("Unity").get(0).msg);
		ShadowLog.clear();
		activity.SetDebugLog(false);
		activity.iabUnityExtension(NO_KEY);
		assertEquals(1, ShadowLog.getLogsForTag("Unity").size());
	}

	@Test
	public void textLogStartsFreshAndAppendsLines() throws Exception {
		// "old" is written before LogInit, so its absence shows the truncation.
		launch(null).Log("old");
		activity.LogInit();
		activity.Log("first");
		// Expected to write nothing, although TextLog.append("") alone would add a bare newline.
		activity.Log("");
		activity.Log("second");
		settle();
		File log = new File(Environment.getExternalStorageDirectory(), "seesawpang_log.txt");
		assertEquals("first\nsecond\n", new String(Files.readAllBytes(log.toPath())));
	}

	@Test
	public void kakaoAnswersThroughUnityAndGetsResultsBillingLeaves() throws Exception {
		launch(null).kakaoUnityExtension("login");
		// Request code 7 is expected to reach KakaoAndroid.activityResult, which logs it under its
		// own tag.
		activity.onActivityResult(7, 0, null);
		assertEquals(json("KakaoAndroid.onError {'error':'no Kakao','request':'login'}\n"), received());
		assertEquals("activityResult 7", ShadowLog.getLogsForTag("KakaoAndroid").get(0).msg);
	}

	@Before
	public void makeKeys() throws Exception {
		// Init gets the public key as base64 of its X.509 encoding, the form IabHelper.verify
		// decodes.
		keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
	}

	void init() throws Exception {
		// The expected skuDetails in billingInitAnswersAndConsumesOwnedPurchase show "more" beside
		// the owned sku.
		launch(null).iabUnityExtension(json("{'action':'Init','skuIds':['more'],'publicKey':'") + Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()) + "\"}");
		settle();
	}

	static String purchase(String payload) {
		// Example: purchase("x") gives productId gem, payload x and token tx; purchase("") gives
		// token t.
		return json("{'productId':'gem','developerPayload':'" + payload + "','purchaseToken':'t" + payload + "'}");
	}

	String sign(String data) throws Exception {
		// Uses the same algorithm verify checks, so a signature over exactly this string passes
		// and one over any other string fails.
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(keys.getPrivate());
		signature.update(data.getBytes());
		return Base64.getEncoder().encodeToString(signature.sign());
	}

	// Google Play lets the buy through, and the buy screen answers
	void buy(String data, String signature) throws Exception {
		// Owning the data first lets the later consume find its token and return 0.
		billing.own(data, signature);
		// A non-null buyIntent makes getBuyIntent answer 0, so launchPurchaseFlow starts it.
		billing.buyIntent = PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
		activity.iabUnityExtension(BUY);
		// -1 is RESULT_OK, and the extras are what the buy screen returns.
		activity.onActivityResult(MainActivity.RC_IAB_REQUEST, -1, new Intent().putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", signature));
		settle();
	}

	@Test
	public void billingInitAnswersAndConsumesOwnedPurchase() throws Exception {
		String owned = purchase("").replace("gem", "android.test.purchased");
		billing.own(owned, sign(owned));
		init();
		// Init is expected to list the owned purchase and then consume it. Error lines are dropped
		// before comparing, so only the success lines are checked.
		assertEquals(json(SUCCESS + "'Init','result':{'purchaseDetails':[" + owned + "],'skuDetails':[{'productId':'more','type':'inapp'},{'productId':'android.test.purchased',"
				+ "'type':'inapp'}]}}\n" + SUCCESS + "'Consume','result':{'purchase':" + owned + "}}\n"), received().replaceAll(".*Error.*\n", ""));
	}

	@Test
	public void paidPurchaseAnswersThenIsConsumedAndDestroyUnbinds() throws Exception {
		init();
		String paid = purchase("x");
		buy(paid, sign(paid));
		// Each '/' in the base64 signature is expected escaped as '\/' in the JSON sent to Unity.
		assertTrue(received().endsWith(json(SUCCESS + "'Purchase','result':{'purchase':" + paid + ",'signature':'" + sign(paid).replace("/", "\\/") + "'}}\n"
				+ SUCCESS + "'Consume','result':{'purchase':" + paid + "}}\n")));
		controller.destroy();
		// Destroying the activity is expected to unbind the billing connection exactly once.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
	}

	@Test
	public void billingRefusesUnpaidOtherPayloadBadSignatureNoKeyAndNoBilling() throws Exception {
		// The signature is over purchase("x"), not this data, so Init is expected to report no
		// owned purchases.
		String forged = purchase("");
		billing.own(forged, sign(purchase("x")));
		init();
		assertTrue(received().contains(json("'purchaseDetails':[]")));
		ShadowLog.clear();
		// buyIntent is still null, so getBuyIntent answers 1 and that code is expected first.
		activity.iabUnityExtension(BUY);
		buy(purchase("y"), sign(purchase("y")));
		buy(purchase("x"), sign(forged));
		activity.iabUnityExtension(NO_KEY);
		// From here binding Google Play's intent fails, so startSetup reports 3.
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable(UnityHost.BILLING.getAction());
		init();
		// Expected codes in order: 1 from the refused buy, -100 for payload y against extraData x,
		// -1003 for the mismatched signature, and 3 for the failed bind. The NO_KEY Init is
		// expected to send no line.
		assertEquals("1 -100 -1003 3 ", received().replaceAll("MobileManager.BillingResponseError .*response.:(-?\\d+).*\n", "$1 "));
	}
}
