// Stand-in for the ad service's interstitial load callback (ads are not rebuilt).
package interstitial;

import adcore.AdLoadError;

public abstract class InterstitialAdLoadCallback {
    public void onAdLoaded(InterstitialAd ad) {
    }

    public void onAdFailedToLoad(AdLoadError adError) {
    }
}
