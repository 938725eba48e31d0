// A stand-in for the ad SDK, which no registry serves: it logs how it was started and serves no ads.
package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.util.Log;

public class MimoSdk {
	private static final String TAG = "MimoSdk";

	public static void setEnableUpdate(boolean enable) {
		Log.i(TAG, "update " + (enable ? "on" : "off"));
	}

	public static void init(Context context, String appId, String appKey, String appToken) {
		Log.i(TAG, "init app_id=" + appId + " app_key=" + appKey + " app_token=" + appToken);
	}
}
