// Stand-in for AdMob's interstitial: no ad server; a request loads at once. Showing it uses it up;
// the app draws the placeholder itself.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Loads at once; AdMob's interstitial loads over the network and reports later.
     */
    public void loadAd(AdRequest request) {
        loaded = true;
        adListener.onAdLoaded();
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        loaded = false;
    }
}
