/*
 * Holds the shared log tag, a switch that gates debug logging, and a helper that sends a named
 * call with a string argument to one fixed Unity object.
 */
package kr.co.solrolor.seesawpangkakao;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

public final class CommonUtilities {
	static final String TAG = "Unity";
	static boolean mDebugLog = false;
	
	static void logDebug(String msg){
		if (mDebugLog)
			Log.d(TAG, msg);
	}
	
	static String UNITY_OBJECT = "MobileManager";	
	static void SendMessageToUnity(String function, String param)
	{
		UnityPlayer.UnitySendMessage(UNITY_OBJECT, function, param);
	}
}
