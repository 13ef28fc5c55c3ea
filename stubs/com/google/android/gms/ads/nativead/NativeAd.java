// Stand-in for the ad service's native ad (ads are not rebuilt); the stand-in service never fills one.
package com.google.android.gms.ads.nativead;

/**
 * Empty here, unlike the ads SDK's abstract NativeAd, which carries the ad's assets.
 */
public class NativeAd {
}
