// Stand-in for Kakao's Unity plug-in interface, with the members the game calls.
package com.kakao.unity.plugin;

public interface KakaoAndroidInterface {
	void sendMessage(String target, String message, String param);

	void kakaoUnityExtension(String param);
}
