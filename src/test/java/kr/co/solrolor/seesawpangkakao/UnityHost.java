/*
 * Holds the shared test setup: the billing service bound for Google Play's intent and a settle
 * loop. Its run test replays a file of calls against one MainActivity.
 */
package kr.co.solrolor.seesawpangkakao;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The start, doing Unity's part: launches MainActivity and calls its methods by name, a line "Method argument" of -Dcalls each
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
	static final Intent BILLING = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

	static InAppBillingService putBilling() {
		InAppBillingService billing = new InAppBillingService();
		// Robolectric hands this object to any bindService for BILLING, so IabHelper receives it
		// as the binder and uses it directly.
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(BILLING, new ComponentName("com.android.vending", "b"), billing);
		return billing;
	}

	static void settle() throws InterruptedException {
		// 40 rounds 10 ms apart, about 0.4 s, give worker threads time to post before each
		// main-looper drain; work still running after that waits for a later settle.
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws Exception {
		putBilling();
		ShadowLog.stream = System.out;
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		// The calls property names the call file; each call is settled before the next line runs.
		for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
			// Example: "SetDebugLog true" splits into the method name and "true".
			String[] call = line.split(" ", 2);
			// Every public method with that name is called: one with no parameters gets no
			// argument, a boolean parameter gets Boolean.valueOf of the rest, and any other gets
			// the rest as a string.
			for (Method method : MainActivity.class.getMethods())
				if (method.getName().equals(call[0]))
					method.invoke(controller.get(), method.getParameterCount() == 0 ? new Object[0]
							: new Object[] { method.getParameterTypes()[0] == boolean.class ? Boolean.valueOf(call[1]) : call[1] });
			settle();
		}
		// Destroying at the end runs teardown and unbinding as well.
		controller.destroy();
	}
}
