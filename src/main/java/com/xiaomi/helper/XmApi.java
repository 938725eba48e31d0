/*
 * Wraps the Mimo ad SDK in static calls for one activity. initAD must run first: it stores the
 * activity, requests a permission, reads pro.properties into the public fields, copies asset data
 * through IOUtils and initializes the SDK. Each of these steps is guarded by mFirstLaunch so it
 * runs once per process. Interstitials are created lazily and shown either at once or from
 * onAdLoaded when a show was requested before the ad was ready. Banners are driven by messages on
 * the shared handler, which cycle through showing, auto-hiding and reshowing.
 */
package com.xiaomi.helper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.miui.zeus.mimo.sdk.MimoSdk;
import com.miui.zeus.mimo.sdk.ad.AdWorkerFactory;
import com.miui.zeus.mimo.sdk.ad.IAdWorker;
import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class XmApi {
	private static String TAG = "XmApi";

	/**
	 * Defaults used until loadProperties overwrites them; the three time fields are delays in
	 * milliseconds passed to the handler, and BANNER_WIDTH is in dp.
	 */
	public static boolean IS_PORTRAIT = false;
	public static String APP_ID = "";
	public static String APP_KEY = "fake_app_key";
	public static String APP_TOKEN = "fake_app_token";
	/**
	 * One banner worker is created per comma-separated id, so an id list a,b gives two banners.
	 */
	public static String[] POSITION_ID_BANNER = null;
	public static String POSITION_ID_INTERSTITIAL = "";
	public static int BANNER_SHOW_TIME_AUTO = 0;
	public static int BANNER_DISAPPEAR_TIME_AUTO = 0;
	public static int BANNER_DISAPPEAR_TIME_CLICK = 0;
	public static float BANNER_WIDTH = 300f;
	public static int BANNER_POS_V = 0;
	public static int BANNER_POS_H = 0;
	public static boolean BANNER_CLOSE_BTN = false;
	
	/**
	 * Static, so it resets with the process, unlike the file marker IOUtils uses to copy data only
	 * on an install's first launch.
	 */
	private static boolean mFirstLaunch = true; //是否第一次启动
	private static boolean mInterstitialNeedShow = false; // 插屏广告是否应展示
	/**
	 * Set when the interstitial is presented and cleared on click or dismiss; showInterstitial
	 * does nothing while it is true.
	 */
	private static boolean mInterstitialShowing = false; // 插屏广告是否展示中
	
	private static FrameLayout mBannerContainer = null;
	private static ImageView mBannerCloseBtn = null;
	private static IAdWorker mAdInterstitial = null;
	private static IAdWorker[] mAdBanner = null;
	private static Activity mActivity = null;
	
	/**
	 * The order matters: loadProperties and loadData read mActivity, and initAdParams needs APP_ID
	 * and the keys that loadProperties sets. Clearing mFirstLaunch last means later calls only
	 * refresh mActivity and repeat the permission check.
	 */
	public static void initAD(Activity activity) {
		mActivity = activity;
		checkPermission(activity);
		loadProperties();
		loadData();
		initAdParams();
		mFirstLaunch = false;
	}

	/**
	 * On API 23 and above, requests READ_PHONE_STATE with request code 0 when it is not granted;
	 * the result is not awaited, so the call returns at once.
	 */
	public static void checkPermission(Activity activity) {
		// Android 6.0 及以上权限检查
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(activity,
							Manifest.permission.READ_PHONE_STATE) != // 必要权限
					PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity,
						new String[] { Manifest.permission.READ_PHONE_STATE },
						0);
			}
		}
	}

	/**
	 * Keys with defaults fall back when absent. position_id_banner, banner_pos_h and banner_pos_v
	 * have no default, and only IOException is caught, so a missing or non-numeric value there
	 * propagates out of initAD.
	 */
	public static void loadProperties() {
		if (mFirstLaunch) {
			try {
				Properties props = new Properties();
				InputStream in = mActivity.getAssets().open("pro.properties");
				props.load(in);
				in.close();
				// Any non-zero integer, such as 1 or 2, means portrait; 0 or an absent key means
				// landscape.
				IS_PORTRAIT = Integer.parseInt(props.getProperty("portrait", "0")) != 0;
				APP_ID = props.getProperty("app_id");
				APP_KEY = props.getProperty("app_key", "fake_app_key");
				APP_TOKEN = props.getProperty("app_token", "fake_app_token");
				POSITION_ID_INTERSTITIAL = props.getProperty("position_id");
				POSITION_ID_BANNER = props.getProperty("position_id_banner").split(",");
				BANNER_WIDTH = Float.parseFloat(props.getProperty("banner_width", "300.0"));
				BANNER_POS_H = Integer.parseInt(props.getProperty("banner_pos_h"));
				BANNER_POS_V = Integer.parseInt(props.getProperty("banner_pos_v"));
				BANNER_CLOSE_BTN = (0 != Integer.parseInt(props.getProperty("banner_close_btn", "0")));
				BANNER_SHOW_TIME_AUTO = Integer.parseInt(props.getProperty("banner_show_time_auto", "0"));
				BANNER_DISAPPEAR_TIME_AUTO = Integer.parseInt(props.getProperty("banner_disappear_time_auto", "0"));
				BANNER_DISAPPEAR_TIME_CLICK = Integer.parseInt(props.getProperty("banner_disappear_time_click", "0"));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void loadData() {
		if (mFirstLaunch) {
			try {
				IOUtils.copyExData(mActivity);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static void initAdParams() {
		if (mFirstLaunch) {
			MimoSdk.setEnableUpdate(false); // 关闭自动更新广告功能
			MimoSdk.init(mActivity, APP_ID, APP_KEY, APP_TOKEN);
		}
	}
	
	/**
	 * Recycles any previous worker before building a new one attached to the window's decor view.
	 * If creation throws, mAdInterstitial stays null and the next showInterstitial tries again.
	 */
	public static void initInterstitial() {
		checkPermission(mActivity);
		if (mAdInterstitial != null) {
			try {
				mAdInterstitial.recycle();
				mAdInterstitial = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		try {
			mAdInterstitial = AdWorkerFactory.getAdWorker(mActivity,
					(ViewGroup) (mActivity.getWindow().getDecorView()),
					new MimoAdListener() {

						@Override
						public void onAdPresent() {
							Log.e(TAG, "Interstitial Ad Present");
							mInterstitialShowing = true;
						}

						@Override
						public void onAdClick() {
							Log.e(TAG, "Interstitial Ad Clicked");
							mInterstitialShowing = false;
						}

						@Override
						public void onStimulateSuccess() {

						}

						@Override
						public void onAdDismissed() {
							Log.e(TAG, "Interstitial Ad Dismissed");
							mInterstitialShowing = false;
						}

						@Override
						public void onAdFailed(String message) {
							Log.e(TAG, "Interstitial Ad Failed, " + message);
						}

						@Override
						public void onAdLoaded(int arg0) {
							Log.e(TAG, "Interstitial Ad Loaded");
							// Consumes a show request made while the ad was not ready, so one
							// request leads to at most one show.
							if (mInterstitialNeedShow) {
								mInterstitialNeedShow = false;
								try {
									mAdInterstitial.show();
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

					}, AdType.AD_INTERSTITIAL);
		} catch (Exception e) {
			mAdInterstitial = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Tears down any previous banners first: it removes the container, drops pending handler
	 * messages so an old cycle cannot touch the new views, and recycles each worker. It then
	 * builds one outer container sized to BANNER_WIDTH, or full width in portrait, with one child
	 * frame per banner id. If anything throws, mAdBanner is reset to null so message 1 tries
	 * again.
	 */
	public static void initBanner() {
		checkPermission(mActivity);
		int len = POSITION_ID_BANNER.length;
		if (mAdBanner != null) {
			if (mBannerContainer != null) {
				((ViewGroup)mBannerContainer.getParent()).removeView(mBannerContainer);
				mBannerContainer = null;
			}
			handler.removeMessages(1);
			handler.removeMessages(2);
			handler.removeMessages(3);
			for (int i = 0; i < len; ++i) {
				try{
					mAdBanner[i].recycle();
				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
		}
		try {
			mAdBanner = new IAdWorker[len];
			int width = dip2px(mActivity.getApplicationContext(), BANNER_WIDTH);
			mBannerContainer = new FrameLayout(mActivity);
			FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT);
			if (IS_PORTRAIT) {
				params.width = LayoutParams.MATCH_PARENT;
			}
			params.bottomMargin = 0;
			// BANNER_POS_V 0 places the banner at the top and any other value at the bottom;
			// BANNER_POS_H 0 centers it, 1 aligns it left and any other value aligns it right.
			if (BANNER_POS_V == 0) {
				if (BANNER_POS_H == 0) { // Center
					params.gravity = Gravity.TOP|Gravity.CENTER_HORIZONTAL;
				} else if (BANNER_POS_H == 1) { // Left
					params.gravity = Gravity.TOP|Gravity.LEFT;
				} else { // Right
					params.gravity = Gravity.TOP|Gravity.RIGHT;
				}
			} else {
				if (BANNER_POS_H == 0) { // Center
					params.gravity = Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL;
				} else if (BANNER_POS_H == 1) { // Left
					params.gravity = Gravity.BOTTOM|Gravity.LEFT;
				} else { // Right
					params.gravity = Gravity.BOTTOM|Gravity.RIGHT;
				}
			}
			for (int i = 0; i < len; ++i) {
				// Each child frame fills the container's width and is centered, so several banners
				// overlap in the same place inside the FrameLayout.
				FrameLayout con = new FrameLayout(mActivity);
				FrameLayout.LayoutParams p2 = new FrameLayout.LayoutParams(
						LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
				p2.gravity = Gravity.CENTER;
				mBannerContainer.addView(con, p2);
				mAdBanner[i] = AdWorkerFactory.getAdWorker(mActivity, con,
						new MimoAdListener() {
	
							@Override
							public void onAdPresent() {
								Log.e(TAG, "Banner Ad Present");
								// The close button is hidden each time message 1 reloads, and
								// shown again only once an ad is presented.
								if (mBannerCloseBtn != null) {
									mBannerCloseBtn.setVisibility(View.VISIBLE);
								}
							}
	
							@Override
							public void onAdClick() {
								Log.e(TAG, "Banner Ad Clicked");
								// Clicking a banner follows the same hide-and-reshow path as the
								// close button.
								handler.sendEmptyMessage(2);
							}
	
							@Override
							public void onStimulateSuccess() {
	
							}
	
							@Override
							public void onAdDismissed() {
								Log.e(TAG, "Banner Ad Dismissed");
							}
	
							@Override
							public void onAdFailed(String message) {
								Log.e(TAG, "Banner Ad Failed, " + message);
							}
	
							@Override
							public void onAdLoaded(int arg0) {
								Log.e(TAG, "Banner Ad Loaded");
							}
	
						}, AdType.AD_BANNER);
			}
			if (BANNER_CLOSE_BTN) {
				mBannerCloseBtn = new ImageView(mActivity);
				try {
					InputStream in = mActivity.getAssets().open("my_cancel.png");
					mBannerCloseBtn.setImageBitmap(BitmapFactory.decodeStream(in));
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				mBannerCloseBtn.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View arg0) {
						handler.sendEmptyMessage(2);
					}
				});
				FrameLayout.LayoutParams p3 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
				// A 40 dp square button, vertically centered at the right edge with an 8 dp
				// margin.
				p3.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
				p3.width = dip2px(mActivity, 40);
				p3.height = dip2px(mActivity, 40);
				p3.rightMargin = dip2px(mActivity, 8);
				mBannerContainer.addView(mBannerCloseBtn, p3);
			}
			// Added over the activity's existing content and raised above it.
			mActivity.addContentView(mBannerContainer, params);
			mBannerContainer.bringToFront();
		} catch (Exception e) {
			mAdBanner = null;
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing while an interstitial is on screen. Otherwise it shows the ad at once if ready,
	 * or records a pending request for onAdLoaded. In both cases it then starts a fresh load so
	 * the next call has an ad ready.
	 */
	public static void showInterstitial() {
		if (!mInterstitialShowing) {
			if (mAdInterstitial == null) {
				initInterstitial();
			}
			if (mAdInterstitial != null) {
				try {
					if(mAdInterstitial.isReady())
					{
						mAdInterstitial.show();
						mInterstitialNeedShow = false;
					} else {
						mInterstitialNeedShow = true;
					}
					mAdInterstitial.load(POSITION_ID_INTERSTITIAL);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	public static void showBanner() {
		handler.sendEmptyMessage(1);
	}
	
	/**
	 * Converts dp to pixels, rounding to nearest by adding 0.5 before truncation. Example: 300 dp
	 * at density 2.0 gives 600.5, which truncates to 600.
	 */
	private static int dip2px(Context context, float dpValue) {
	    final float scale = context.getResources().getDisplayMetrics().density;
	    return (int) (dpValue * scale + 0.5f);
	}
	
	// 1: 加载并展示横幅, 2: 点击后隐藏横幅, 3: 自动隐藏横幅
	public static Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				try {
					if (mAdBanner == null) {
						initBanner();
					}
					// Banner setup failed; message 3 after one second hides the container and
					// schedules another attempt, so setup keeps retrying.
					if (mAdBanner == null) {
						handler.sendEmptyMessageDelayed(3, 1000);
					} else {
						int len = POSITION_ID_BANNER.length;
						for (int i = 0; i < len; ++i) {
							// Each worker is recycled before loadAndShow, so every show fetches a
							// fresh ad for its id.
							mAdBanner[i].recycle();
							mAdBanner[i].loadAndShow(POSITION_ID_BANNER[i]);
						}
						mBannerContainer.setVisibility(View.VISIBLE);
						if (mBannerCloseBtn != null) {
							mBannerCloseBtn.setVisibility(View.INVISIBLE);
						}
						if (BANNER_SHOW_TIME_AUTO > 0) {
							handler.sendEmptyMessageDelayed(3, BANNER_SHOW_TIME_AUTO);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (msg.what == 2) {
				// A click hides the banner only when a click delay is set; clearing all pending
				// messages stops the auto cycle, so the banner returns exactly that many
				// milliseconds later.
				if (BANNER_DISAPPEAR_TIME_CLICK > 0) {
					mBannerContainer.setVisibility(View.INVISIBLE);
					handler.removeMessages(1);
					handler.removeMessages(2);
					handler.removeMessages(3);
					handler.sendEmptyMessageDelayed(1, BANNER_DISAPPEAR_TIME_CLICK);
				}
			} else if (msg.what == 3) {
				mBannerContainer.setVisibility(View.INVISIBLE);
				handler.sendEmptyMessageDelayed(1, BANNER_DISAPPEAR_TIME_AUTO);
			}
		}
	};
	
	/**
	 * initBanner builds the views here, so the message sent by showBanner finds mAdBanner set and
	 * only loads and shows.
	 */
	public static void onLauncherCreate(Activity p_activity) {
		initBanner();
		showBanner();
	}
	
	public static void onLauncherPause(Activity p_activity) {

	}
	
	/**
	 * Each resume requests an interstitial, and the request is skipped while one is already
	 * showing.
	 */
	public static void onLauncherResume(Activity p_activity) {
		showInterstitial();
	}
}
