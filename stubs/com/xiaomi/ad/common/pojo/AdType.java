// A stand-in for the ad SDK, which no registry serves: the ad kinds that XmApi asks for.
package com.xiaomi.ad.common.pojo;

public enum AdType {
	AD_BANNER,
	AD_INTERSTITIAL
}
