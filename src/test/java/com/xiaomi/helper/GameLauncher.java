package com.xiaomi.helper;

import android.app.Activity;
import android.os.Bundle;

import java.io.File;

/**
 * The host's part: a game's launcher activity calls the helper from its lifecycle.
 */
public class GameLauncher extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XmApi.initAD(this);
		XmApi.onLauncherCreate(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		XmApi.onLauncherResume(this);
	}

	@Override
	protected void onPause() {
		XmApi.onLauncherPause(this);
		super.onPause();
	}

	/**
	 * Removes the first-launch tag and the copied data of the last run, so that the next launch is
	 * a first launch again.
	 */
	public static void forgetFirstLaunch() {
		delete(new File("/data/data/com.xiaomi.helper/xmfirstlaunch"));
		delete(new File("/sdcard/Android/data/com.xiaomi.helper"));
		delete(new File("/sdcard/Android/obb/com.xiaomi.helper"));
	}

	private static void delete(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		f.delete();
	}
}
