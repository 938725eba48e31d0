/*
 * Runs initAD twice in one test, because its effects rest on static XmApi fields and the
 * first-launch tag. Without READ_PHONE_STATE, initAD requests it, reads the settings into XmApi,
 * copies the data and starts the SDK with updates off. With the permission granted, none of this
 * happens. No request is made, a hand-set APP_ID stays, nothing is copied and the SDK logs
 * nothing.
 */
package com.xiaomi.helper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class XmApiInitTest {
	/**
	 * This single copied file is used as the sign that the data copy ran.
	 */
	private static final File COPIED = new File("/sdcard/Android/data/com.xiaomi.helper/config.txt");

	@Test
	public void initAdReadsTheSettingsCopiesTheDataAndStartsTheSdkOnce() {
		GameLauncher.forgetFirstLaunch();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XmApi.initAD(activity);
		assertArrayEquals(new String[] {Manifest.permission.READ_PHONE_STATE},
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		assertEquals("your_interstitial_id", XmApi.POSITION_ID_INTERSTITIAL);
		assertArrayEquals(new String[] {"your_banner_id_1", "your_banner_id_2"}, XmApi.POSITION_ID_BANNER);
		assertEquals(1, XmApi.BANNER_POS_V);
		assertTrue(XmApi.BANNER_CLOSE_BTN);
		assertEquals(20000, XmApi.BANNER_DISAPPEAR_TIME_CLICK);
		assertTrue(COPIED.exists());
		List<String> sdk = new ArrayList<>();
		// The SDK logs each call under this tag, so collecting the messages in order checks both
		// the update-off call and init with the ids from the settings.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MimoSdk")) {
			sdk.add(item.msg);
		}
		assertEquals("[update off, init app_id=your_app_id app_key=your_app_key app_token=your_app_token]", sdk.toString());

		// Clearing the tag and the log separates the second run from the first, and setting APP_ID
		// beforehand shows whether the settings get read again.
		GameLauncher.forgetFirstLaunch();
		ShadowLog.clear();
		XmApi.APP_ID = "kept";
		Activity granted = Robolectric.buildActivity(Activity.class).setup().get();
		shadowOf(granted.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		XmApi.initAD(granted);
		assertNull(shadowOf(granted).getLastRequestedPermission());
		assertEquals("kept", XmApi.APP_ID);
		assertFalse(COPIED.exists());
		assertTrue(ShadowLog.getLogsForTag("MimoSdk").isEmpty());
	}
}
