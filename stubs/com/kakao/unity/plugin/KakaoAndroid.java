// Stand-in for Kakao's Unity sign-in plug-in: Kakao is not rebuilt here and it signs nobody in.
package com.kakao.unity.plugin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import org.json.JSONObject;

public class KakaoAndroid {
	public static KakaoAndroidInterface plugin;
	public static Uri uri;
	static KakaoAndroid instance = new KakaoAndroid();

	public static KakaoAndroid getInstance() {
		return instance;
	}

	public void execute(Activity activity, String param) {
		plugin.sendMessage("KakaoAndroid", "onError", "{\"error\":\"no Kakao\",\"request\":" + JSONObject.quote(param) + "}");
	}

	public void activityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		Log.i("KakaoAndroid", "activityResult " + requestCode);
	}
}
