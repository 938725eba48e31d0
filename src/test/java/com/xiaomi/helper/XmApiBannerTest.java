/*
 * Exercises the banner that XmApi adds to the launcher's content frame. It covers the default
 * gravity, width and children; hiding on a close tap or an ad tap and coming back after the click
 * time; the automatic hide-and-show cycle; and replacement by initBanner. The second test changes
 * the static settings and runs onLauncherCreate again. It then checks top-left placement, full
 * width in portrait, and that a tap leaves the banner up when the click time is 0. The settings
 * are static, so @After puts back the values the other tests assume.
 */
package com.xiaomi.helper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class XmApiBannerTest {
	private Activity activity;

	@Before
	public void launch() {
		GameLauncher.forgetFirstLaunch();
		activity = Robolectric.buildActivity(GameLauncher.class).setup().get();
		// Runs the load answers posted during setup, so both banner ads are already shown when the
		// assertions run.
		shadowOf(getMainLooper()).idle();
	}

	@After
	public void restoreSettings() {
		XmApi.IS_PORTRAIT = false;
		XmApi.BANNER_POS_V = 1;
		XmApi.BANNER_POS_H = 0;
		XmApi.BANNER_DISAPPEAR_TIME_CLICK = 20000;
	}

	@Test
	public void bannerShowsHidesOnTapAndTimerAndComesBack() {
		FrameLayout banner = banner();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, params.gravity);
		assertEquals(300, params.width);
		// There are three children: one container per banner position id, each holding one shown
		// ad, and the close button last.
		assertEquals(3, banner.getChildCount());
		assertEquals(1, ((ViewGroup) banner.getChildAt(0)).getChildCount());
		assertEquals(1, ((ViewGroup) banner.getChildAt(1)).getChildCount());
		View close = banner.getChildAt(2);
		assertEquals(View.VISIBLE, close.getVisibility());

		close.performClick();
		// A close tap hides the banner at once, and after the 20000 ms click time it is visible
		// again.
		passes(0, banner, View.INVISIBLE);
		passes(20000, banner, View.VISIBLE);
		((ViewGroup) banner.getChildAt(1)).getChildAt(0).performClick();
		passes(0, banner, View.INVISIBLE);
		passes(20000, banner, View.VISIBLE);
		// With no further tap, the banner hides 30000 ms later and returns 10000 ms after that.
		passes(30000, banner, View.INVISIBLE);
		passes(10000, banner, View.VISIBLE);

		// Detaches the old banner, which is why its parent becomes null, and adds a new one to the
		// content frame.
		XmApi.initBanner();
		assertNull(banner.getParent());
		assertSame(activity.findViewById(android.R.id.content), banner().getParent());
	}

	@Test
	public void tapWithoutClickTimeKeepsTheBannerAndPortraitFillsTheWidth() {
		XmApi.IS_PORTRAIT = true;
		XmApi.BANNER_POS_V = 0;
		XmApi.BANNER_POS_H = 1;
		XmApi.BANNER_DISAPPEAR_TIME_CLICK = 0;
		// Rebuilds the banner with the changed settings; banner() takes the content frame's last
		// child so that it finds this newest one.
		XmApi.onLauncherCreate(activity);
		shadowOf(getMainLooper()).idle();
		FrameLayout banner = banner();
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) banner.getLayoutParams();
		assertEquals(Gravity.TOP | Gravity.LEFT, params.gravity);
		assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
		banner.getChildAt(2).performClick();
		// With a click time of 0, a tap on the close button leaves the banner visible.
		passes(0, banner, View.VISIBLE);
	}

	private FrameLayout banner() {
		ViewGroup content = activity.findViewById(android.R.id.content);
		return (FrameLayout) content.getChildAt(content.getChildCount() - 1);
	}

	/**
	 * Advances the main Looper by millis and runs every task due, then checks visibility; with 0
	 * it runs only the tasks already due.
	 */
	private static void passes(int millis, View banner, int visibility) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
		assertEquals(visibility, banner.getVisibility());
	}
}
