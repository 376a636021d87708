/*
 * Writes a plain text log on external storage and checks the device for su binaries and for listed
 * cheating packages. init truncates the file and append adds one line. Each write opens and closes
 * the file, and an IOException only prints a stack trace.
 */
package kr.co.solrolor.util;

import android.content.pm.PackageManager;
import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public final class TextLog {
	// Game-cheating and purchase-cracking tools
	static final String[] TOOLS = { "com.cih.game_cih", "catch_.me_.if_.you_.can_", "cn.maocai.gamekiller",
			"org.sbtools.gamehack", "com.chelpus.lackypatch", "cc.madkite.freedom" };

	public static void init() {
		write("", false);
	}

	public static void append(String text) {
		write(text + "\n", true);
	}

	static void write(String text, boolean append) {
		try {
			FileWriter writer = new FileWriter(new File(Environment.getExternalStorageDirectory(), "seesawpang_log.txt"), append);
			writer.write(text);
			writer.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	//	Rooted device
	public static boolean check1() {
		return new File("/system/bin/su").exists() || new File("/system/xbin/su").exists();
	}

	//	Cheating tool installed
	public static boolean check2(PackageManager pm) {
		// getPackageInfo throws NameNotFoundException for a package that is not installed; the
		// first installed match returns true.
		for (String tool : TOOLS) {
			try {
				pm.getPackageInfo(tool, 0);
				return true;
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return false;
	}
}
