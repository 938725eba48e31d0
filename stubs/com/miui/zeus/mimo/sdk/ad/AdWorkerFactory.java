// A stand-in for the ad SDK, which no registry serves. Its worker shows a plain view that names the
// ad kind and position id, and answers the listener on the main Looper, never inside the call, as
// the real service answers after its round trip.
package com.miui.zeus.mimo.sdk.ad;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.miui.zeus.mimo.sdk.listener.MimoAdListener;
import com.xiaomi.ad.common.pojo.AdType;

public class AdWorkerFactory {
	public static IAdWorker getAdWorker(final Context context, final ViewGroup container,
			final MimoAdListener listener, final AdType type) {
		final Handler main = new Handler(Looper.getMainLooper());
		return new IAdWorker() {
			private String positionId;
			private boolean ready;
			private View view;

			@Override
			public boolean isReady() {
				return ready;
			}

			@Override
			public void load(final String id) {
				positionId = id;
				ready = id != null && !id.isEmpty();
				main.post(new Runnable() {
					@Override
					public void run() {
						if (ready) {
							listener.onAdLoaded(1);
						} else {
							listener.onAdFailed("no position id");
						}
					}
				});
			}

			@Override
			public void show() {
				if (!ready) {
					return;
				}
				removeView();
				TextView ad = new TextView(context);
				ad.setText(type + " " + positionId);
				ad.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onAdClick();
						if (type == AdType.AD_INTERSTITIAL) {
							removeView();
							listener.onAdDismissed();
						}
					}
				});
				view = ad;
				container.addView(ad);
				main.post(new Runnable() {
					@Override
					public void run() {
						listener.onAdPresent();
					}
				});
			}

			@Override
			public void loadAndShow(String id) {
				load(id);
				show();
			}

			@Override
			public void recycle() {
				removeView();
				ready = false;
			}

			private void removeView() {
				if (view != null) {
					container.removeView(view);
					view = null;
				}
			}
		};
	}
}
