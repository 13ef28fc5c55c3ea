// Stand-in for the ad service's full-screen ad callback (ads are not rebuilt).
package adcore;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdShowError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }
}
