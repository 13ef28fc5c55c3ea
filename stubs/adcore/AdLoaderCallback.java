// Stand-in for the ad service's load listener (ads are not rebuilt).
package adcore;

public abstract class AdLoaderCallback {
    public void onAdFailedToLoad(AdLoadError adError) {
    }
}
