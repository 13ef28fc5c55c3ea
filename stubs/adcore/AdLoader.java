// Stand-in for the ad service's native-ad loader (ads are not rebuilt): the service answers
// "no fill" to every load, on the main thread.
package adcore;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.nativead.NativeAd;

public class AdLoader {
    public static final int ERROR_CODE_NO_FILL = 3;

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    private final AdLoaderCallback callback;

    public AdLoader(Context context, String unitId, OnNativeAdLoadedListener listener, AdLoaderCallback callback) {
        this.callback = callback;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(new AdLoadError(ERROR_CODE_NO_FILL, "No fill.")));
    }
}
