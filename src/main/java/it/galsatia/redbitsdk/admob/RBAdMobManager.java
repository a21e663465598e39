/*
 * Builds the banner AdView inside the layout's banner container when constructed and requests it
 * at once, hidden until displayBanner. The interstitial loads only on loadInterstitial and is
 * shown, together with the layout's interstitial overlay, by displayInterstitial. Results go out
 * as local broadcasts, and bannerLoaded, set by the banner's listener, is the only state
 * getBannerHPoints reads.
 */
package it.galsatia.redbitsdk.admob;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import it.tinygames.uptap.R;

/**
 * The banner and the interstitial. RedBitActivity makes one for each activity it starts, and the
 * banner is requested then; getInstance returns the last one made.
 */
public class RBAdMobManager {

    /**
     * Overwritten by every constructor, so after a recreate it refers to the manager made for the
     * new activity.
     */
    private static RBAdMobManager mInstance = null;

    private final Activity activity;
    private final AdView adView;
    /**
     * Set by the first loaded banner and never cleared.
     */
    private boolean bannerLoaded = false;
    /**
     * Null until loadInterstitial; each load replaces it with a fresh InterstitialAd.
     */
    private InterstitialAd interstitial;

    public RBAdMobManager(Activity activity) {
        this.activity = activity;
        mInstance = this;

        // Needs the layout set already, since the AdView goes into the banner container found
        // below; hence construction after setContentView.
        adView = new AdView(activity);
        adView.setAdSize(AdSize.BANNER);
        // Hidden from the start, so a banner that loads before displayBanner is not seen.
        adView.setVisibility(View.GONE);
        ((ViewGroup) activity.findViewById(R.id.banner)).addView(adView);
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Set before the broadcast, so a receiver asking for the height at once gets the
                // real value.
                bannerLoaded = true;
                broadcast("AdMobBannerLoad");
            }
        });
        adView.loadAd(new AdRequest.Builder().build());

        // The interstitial is drawn in the layout's overlay, which its close button takes away.
        activity.findViewById(R.id.close_button_id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                activity.findViewById(R.id.interstitial).setVisibility(View.GONE);
            }
        });
    }

    public static RBAdMobManager getInstance(Context context) {
        return mInstance;
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(action));
    }

    public void loadInterstitial() {
        // A new object each time, because an InterstitialAd shows at most once; the tests show a
        // second display after closing shows nothing.
        interstitial = new InterstitialAd(activity);
        interstitial.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                broadcast("AdMobInterstitialLoad");
            }
        });
        interstitial.loadAd(new AdRequest.Builder().build());
    }

    /**
     * With no interstitial loaded, nothing shows.
     */
    public void displayInterstitial() {
        if (interstitial != null && interstitial.isLoaded()) {
            interstitial.show();
            // The overlay is made visible only after show(); isInterstitialOnScreen reads this
            // overlay, and the close button hides it.
            activity.findViewById(R.id.interstitial).setVisibility(View.VISIBLE);
        }
    }

    public void displayBanner(boolean atBottom, boolean animated) {
        // These params only take effect when the banner container is a FrameLayout. Example:
        // atBottom true gives full width, content height and Gravity.BOTTOM.
        adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, atBottom ? Gravity.BOTTOM : Gravity.TOP));
        adView.setVisibility(View.VISIBLE);
        if (animated) {
            fade(0, 1);
        }
        // Sent on every call, even when the banner was already visible or has not loaded.
        broadcast("DidShowBanner");
    }

    public void hideBanner(boolean animated) {
        // A view that is gone still draws the animation it has been given.
        if (animated) {
            fade(1, 0);
        }
        // Set right after the fade starts; without animation the banner vanishes at once.
        adView.setVisibility(View.GONE);
        broadcast("DidHideBanner");
    }

    private void fade(float from, float to) {
        AlphaAnimation animation = new AlphaAnimation(from, to);
        // Both fades last 300 ms: alpha 0 to 1 on show, 1 to 0 on hide.
        animation.setDuration(300);
        adView.startAnimation(animation);
    }

    /**
     * The banner's height in density-independent points, 0 until it has loaded.
     */
    public double getBannerHPoints() {
        // AdSize.BANNER is 50 high, so this returns 0 before the first load and 50 after.
        return bannerLoaded ? adView.getAdSize().getHeight() : 0;
    }
}
