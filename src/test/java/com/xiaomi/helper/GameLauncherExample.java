/*
 * Drives GameLauncher through a full Robolectric run and prints the helper's state after each
 * step. Each printout gives the banner's visibility, placement, width and ad labels, and the top
 * decor child read as the interstitial. The paused main Looper is stepped by the banner timers
 * read from XmApi, so each printout falls right after one timer ends. The first-launch state is
 * cleared first. At the end every file under the two copy folders is printed with its contents.
 * The reading depends on XmApi's layout: the banner is the content frame's first child, ads sit in
 * ViewGroup children, and the close button is a plain View.
 */
package com.xiaomi.helper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

/**
 * Starts GameLauncher as a game would and prints what the helper does:
 * mvn test -Dtest=GameLauncherExample
 */
@RunWith(RobolectricTestRunner.class)
public class GameLauncherExample {
	@Test
	public void run() throws Exception {
		// Sends the Android log to stdout, so the SDK's and helper's log lines appear among the
		// printed results.
		ShadowLog.stream = System.out;
		// Without this, a first-launch tag left by an earlier run would make this launch a repeat
		// launch.
		GameLauncher.forgetFirstLaunch();
		ActivityController<GameLauncher> launcher = Robolectric.buildActivity(GameLauncher.class).setup();
		// Runs the tasks posted during create and resume, such as the ad workers' load answers, so
		// the first printout shows ads already in place.
		shadowOf(getMainLooper()).idle();
		Activity activity = launcher.get();
		System.out.println("== pro.properties: portrait=" + XmApi.IS_PORTRAIT + " app_id=" + XmApi.APP_ID
				+ " position_id=" + XmApi.POSITION_ID_INTERSTITIAL + " position_id_banner="
				+ String.join(",", XmApi.POSITION_ID_BANNER) + " banner_width=" + XmApi.BANNER_WIDTH
				+ " banner_pos_h=" + XmApi.BANNER_POS_H + " banner_pos_v=" + XmApi.BANNER_POS_V
				+ " banner_close_btn=" + XmApi.BANNER_CLOSE_BTN + " banner_show_time_auto="
				+ XmApi.BANNER_SHOW_TIME_AUTO + " banner_disappear_time_auto=" + XmApi.BANNER_DISAPPEAR_TIME_AUTO
				+ " banner_disappear_time_click=" + XmApi.BANNER_DISAPPEAR_TIME_CLICK);
		print("after launch", activity);
		// idleFor moves the clock forward and runs every task due within that span, so the banner
		// timer that ends in it has fired before the print.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(XmApi.BANNER_SHOW_TIME_AUTO));
		print("after banner_show_time_auto", activity);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(XmApi.BANNER_DISAPPEAR_TIME_AUTO));
		print("after banner_disappear_time_auto", activity);
		((ViewGroup) banner(activity).getChildAt(0)).getChildAt(0).performClick();
		// Runs whatever the tap on the first ad posted to the Looper before printing.
		shadowOf(getMainLooper()).idle();
		print("after a tap on the first banner ad", activity);
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(XmApi.BANNER_DISAPPEAR_TIME_CLICK));
		print("after banner_disappear_time_click", activity);
		// Going through pause before stop and destroy keeps the lifecycle order, so
		// onLauncherPause runs as it would on a device.
		launcher.pause().stop().destroy();
		for (String dir : new String[] {"/sdcard/Android/data/com.xiaomi.helper", "/sdcard/Android/obb/com.xiaomi.helper"}) {
			printFiles(new File(dir));
		}
	}

	/**
	 * Takes the content frame's first child as the banner, which holds only while a single banner
	 * has been added.
	 */
	private static ViewGroup banner(Activity activity) {
		return (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	private static void print(String when, Activity activity) {
		ViewGroup banner = banner(activity);
		// Masks vertical and horizontal gravity separately. For example, BOTTOM|CENTER_HORIZONTAL
		// prints "bottom center", and any vertical value other than TOP prints as bottom.
		int gravity = ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity;
		StringBuilder s = new StringBuilder("== " + when + ": banner " + shown(banner) + ", "
				+ ((gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? "top" : "bottom") + " "
				+ ((gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL ? "center" : "left or right")
				+ ", width " + banner.getLayoutParams().width + "px, ads:");
		for (int i = 0; i < banner.getChildCount(); i++) {
			View child = banner.getChildAt(i);
			if (child instanceof ViewGroup) {
				ViewGroup con = (ViewGroup) child;
				// A container with no child prints as [], which is the case for an ad that was not
				// shown or was removed.
				s.append(" [").append(con.getChildCount() > 0 ? ((TextView) con.getChildAt(0)).getText() : "").append("]");
			} else {
				s.append(", close button ").append(shown(child));
			}
		}
		// The interstitial counts only if the last decor child is a TextView, because the ad
		// worker shows its ad as a TextView naming the ad kind and position id.
		ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
		View last = decor.getChildAt(decor.getChildCount() - 1);
		s.append("; interstitial: ").append(last instanceof TextView ? ((TextView) last).getText() : "none");
		System.out.println(s);
	}

	private static String shown(View view) {
		return view.getVisibility() == View.VISIBLE ? "shown" : "hidden";
	}

	/**
	 * Walks directories depth first and prints each regular file's contents, decoded as UTF-8 and
	 * trimmed.
	 */
	private static void printFiles(File f) throws Exception {
		if (f.isDirectory()) {
			for (File child : f.listFiles()) {
				printFiles(child);
			}
		} else {
			System.out.println("== copied " + f + ": " + new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
		}
	}
}
