// Stand-in for AdMob's banner view: no ad server; a request loads at once, and the ad is a plain
// yellow placeholder with the word "Ad".
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {

    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(0xFFFFD54F);
        setTextColor(Color.BLACK);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
        setHeight((int) (adSize.getHeight() * getResources().getDisplayMetrics().density));
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Reports loaded at once and needs a listener set; AdMob's AdView loads over the network and
     * reports later.
     */
    public void loadAd(AdRequest request) {
        adListener.onAdLoaded();
    }
}
