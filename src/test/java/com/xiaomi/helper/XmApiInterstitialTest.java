/*
 * Follows the interstitial on the launcher. onLauncherResume asks for it before any ad has loaded,
 * and it appears once loading completes. A second show leaves the same view, a tap removes it, a
 * later show brings it back, and an empty position id shows nothing. The ad is found as the last
 * decor child when that child is a TextView, which the ad worker adds.
 */
package com.xiaomi.helper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XmApiInterstitialTest {
	private Activity activity;

	@Test
	public void interstitialShowsOnceLoadedAndAgainAfterATap() {
		GameLauncher.forgetFirstLaunch();
		// onLauncherResume asks before any ad is loaded; the ad shows once loading completes
		activity = Robolectric.buildActivity(GameLauncher.class).setup().get();
		View shown = interstitial();
		// The text is the ad kind followed by the position id.
		assertEquals("AD_INTERSTITIAL your_interstitial_id", ((TextView) shown).getText().toString());

		XmApi.showInterstitial();
		shadowOf(getMainLooper()).idle();
		// A show while the ad is on screen keeps the same view rather than stacking a new one.
		assertSame(shown, interstitial());

		shown.performClick();
		// The tap removes the ad within the click itself, so no Looper idle is needed.
		assertNull(interstitial());
		XmApi.showInterstitial();
		shadowOf(getMainLooper()).idle();
		assertNotNull(interstitial());

		interstitial().performClick();
		// With an empty id the new worker's load does not make it ready, so the following show
		// adds nothing.
		XmApi.POSITION_ID_INTERSTITIAL = "";
		XmApi.initInterstitial();
		XmApi.showInterstitial();
		shadowOf(getMainLooper()).idle();
		assertNull(interstitial());
	}

	private View interstitial() {
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View last = decor.getChildAt(decor.getChildCount() - 1);
		return last instanceof TextView ? last : null;
	}
}
