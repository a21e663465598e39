/*
 * Answers questions about the layout's layers by reading view visibility each time, and pushes
 * analytics screen views on the app's shared tracker. The screen name is only stored by
 * setGAScreenName and only sent by sendGAScreenView, so the name must be set before the view is
 * sent, or the previous name goes out.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import it.tinygames.uptap.R;

/**
 * Keeps the state of the activity's layers (splash, interstitial) and the analytics screen name.
 * RedBitActivity makes it; getInstance() returns the last one made.
 */
public class RBActivityManager {

    /**
     * Static so code without the activity can reach it; every constructor overwrites it, so after
     * a recreate it refers to the new activity's views.
     */
    private static RBActivityManager mInstance = null;

    private final Activity activity;

    private String gaScreenName;

    public RBActivityManager(Activity activity) {
        this.activity = activity;
        mInstance = this;
    }

    public static RBActivityManager getInstance() {
        return mInstance;
    }

    public Activity getActivity() {
        return activity;
    }

    /**
     * The engine is up, so the splash comes off the screen.
     */
    public void checkSplash() {
        activity.findViewById(R.id.splash).setVisibility(View.GONE);
    }

    public boolean isSplashOnScreen() {
        // Read from the layout on every call, so it always reflects whatever last showed or hid
        // the view, such as checkSplash or the interstitial's close button.
        return activity.findViewById(R.id.splash).getVisibility() == View.VISIBLE;
    }

    public boolean isInterstitialOnScreen() {
        return activity.findViewById(R.id.interstitial).getVisibility() == View.VISIBLE;
    }

    public void setGAScreenName(String screenName) {
        gaScreenName = screenName;
    }

    public void sendGAScreenView() {
        Tracker t = ((RedBitApp) activity.getApplication()).getGlobalTracker();
        // The tracker keeps this name, so later event hits sent on the same tracker carry it too.
        t.setScreenName(gaScreenName);
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }
}
