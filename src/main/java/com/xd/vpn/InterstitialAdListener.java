/*
 * Receives the result of an interstitial ad load made from MainActivity.loadAdsIfNeeded. On
 * success it stores the ad in activity.interstitialAd and attaches a full-screen callback that
 * keeps activity.adShowing in step with what is on screen. On failure it clears adShowing and logs
 * the error. MainActivity.onPause reads adShowing so that an ad covering the screen does not stop
 * a connection in progress.
 */
package com.xd.vpn;

import android.util.Log;

import interstitial.InterstitialAd;
import interstitial.InterstitialAdLoadCallback;

import adcore.AdLoadError;
import adcore.AdShowError;
import adcore.FullScreenContentCallback;

class InterstitialAdListener extends InterstitialAdLoadCallback {

    MainActivity activity;

    InterstitialAdListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(AdLoadError loadAdError) {
        activity.adShowing = false;
        String error =
                loadAdError.getMessage() + " | " + activity.settings.prefs.getString("InterstitialUnitId", "null");
        Log.e("========>", "onAdFailedToLoad AdmobInterstitial: " + error);
    }

    @Override
    public void onAdLoaded(InterstitialAd loadedAd) {
        // The ad is stored before the callback is attached because the callback reads and clears
        // this same field.
        activity.interstitialAd = loadedAd;

        Log.e("========>", "onAdLoaded");

        activity.interstitialAd.setFullScreenContentCallback(
                new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        // Called when fullscreen content is dismissed.
                        activity.adShowing = false;
                        Log.e("========>", "dismissed");
                        // onAdShowedFullScreenContent has already set the field to null, so after
                        // a shown ad this branch runs and passes false to setConnectButtonEnabled.
                        if (activity.interstitialAd == null) {
                            Log.e("========>", "REQUEST 2");
                            activity.setConnectButtonEnabled(false);
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdShowError adError) {
                        // Called when fullscreen content failed to show.
                        activity.adShowing = false;
                        Log.d("TAG", "The ad failed to show.");
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        // Called when fullscreen content is shown.
                        activity.adShowing = true;
                        // From here on activity.interstitialAd stays null until another load
                        // succeeds, which is what the dismiss callback checks.
                        activity.interstitialAd = null;
                        Log.d("TAG", "The ad was shown.");
                    }
                });
    }
}
