/*
 * Logs the text of any native ad load failure reported by AdLoader. The stored activity is not
 * read in this class.
 */
package com.xd.vpn;

import android.util.Log;

import adcore.AdLoaderCallback;
import adcore.AdLoadError;

class AdLoadFailListener extends AdLoaderCallback {
    MainActivity activity;

    AdLoadFailListener(MainActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public void onAdFailedToLoad(AdLoadError adError) {
        Log.e("=======>", adError.toString());
    }
}
