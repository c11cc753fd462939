// Stand-in for Google Mobile Ads' interstitial, which is not rebuilt here: no network; loadAd tells
// its listener at once that the ad loaded, and show() shows nothing.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener listener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest adRequest) {
        listener.onAdLoaded();
    }

    public void show() {
    }
}
