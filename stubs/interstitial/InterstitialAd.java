// Stand-in for the ad service's interstitial ad (ads are not rebuilt): the service answers
// "no fill" to every load, on the main thread. An ad made by a test's own call shows through show.
package interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import adcore.AdLoadError;
import adcore.AdLoader;
import adcore.FullScreenContentCallback;

public class InterstitialAd {
    private FullScreenContentCallback callback;

    public static void load(Context context, String unitId, InterstitialAdLoadCallback loadCallback) {
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdFailedToLoad(new AdLoadError(AdLoader.ERROR_CODE_NO_FILL, "No fill.")));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /**
     * Unlike the ad service, show only fires the shown callback; no dismissed callback follows, so
     * code that waits for dismissal never goes on.
     */
    public void show(Activity activity) {
        if (callback != null) {
            callback.onAdShowedFullScreenContent();
        }
    }
}
