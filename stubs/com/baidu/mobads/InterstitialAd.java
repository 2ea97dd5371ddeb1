package com.baidu.mobads;

import android.app.Activity;
import android.content.Context;
import android.widget.RelativeLayout;

/** Stand-in for the Baidu ads SDK's interstitial: a load only tells the listener that no ad came. */
public class InterstitialAd {
    private InterstitialAdListener listener = null;

    public InterstitialAd(Context context, AdSize adSize, String adPlaceId) {
    }

    public void setListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAdForVideoApp(int width, int height) {
        if (listener != null) {
            listener.onAdFailed("no ad");
        }
    }

    public void showAdInParentForVideoApp(Activity activity, RelativeLayout parent) {
    }

    public void destroy() {
        listener = null;
    }
}
