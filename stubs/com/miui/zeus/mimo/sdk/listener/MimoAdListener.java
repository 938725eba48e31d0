// A stand-in for the ad SDK, which no registry serves: the answers of an ad worker.
package com.miui.zeus.mimo.sdk.listener;

public interface MimoAdListener {
	void onAdPresent();

	void onAdClick();

	void onStimulateSuccess();

	void onAdDismissed();

	void onAdFailed(String message);

	void onAdLoaded(int size);
}
