// A stand-in for the ad SDK, which no registry serves: one ad slot.
package com.miui.zeus.mimo.sdk.ad;

public interface IAdWorker {
	boolean isReady() throws Exception;

	void load(String positionId) throws Exception;

	void show() throws Exception;

	void loadAndShow(String positionId) throws Exception;

	void recycle() throws Exception;
}
