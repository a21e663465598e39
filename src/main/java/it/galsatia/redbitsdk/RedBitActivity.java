/*
 * Hosts the engine's layout and sets up the singletons in onCreate: the activity manager, the
 * bridge, then the ad manager. Configuration changes are handled in place, with the new
 * orientation forwarded to the bridge, and sign-in goes through GamesClient with its result
 * reported back to the bridge.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;

import com.google.android.gms.games.GamesClient;

import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.tinygames.uptap.R;

/**
 * The game's activity: it shows the layout where the engine's view sits and starts the bridge.
 */
public class RedBitActivity extends Activity implements IRedBitActivity {

    private RBActivityManager activityManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Made first; it replaces the static instance, so after a recreate the manager refers to
        // this activity's views.
        activityManager = new RBActivityManager(this);
        RedBitFWProxy.getInstance(this);
        // The ad manager adds the banner to this layout, so it is made here, on the UI thread.
        new RBAdMobManager(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The bridge is reached through its static instance and cast, so it must have been made in
        // onCreate before any change arrives.
        super.onConfigurationChanged(newConfig);
        ((RedBitFWProxy) RedBitFWProxy.getJniInstance()).orientationChanged(newConfig.orientation);
    }

    public Activity getActivity() {
        return this;
    }

    public RBActivityManager getActivityManager() {
        return activityManager;
    }

    /**
     * Asks GamesClient on every call rather than caching, so it follows sign-outs too.
     */
    public boolean isSignedIn() {
        return GamesClient.getInstance().isSignedIn();
    }

    /**
     * When the sign-in ends the proxy may ask again; once signed in, the friends' scores are loaded.
     */
    public void beginUserInitiatedSignIn() {
        // The listener runs when the sign-in flow ends and reaches the bridge through its static
        // instance, not through a field of this activity.
        GamesClient.getInstance().signIn(new GamesClient.OnSignInListener() {
            public void onSignInFinished(boolean success) {
                RedBitFWProxy proxy = (RedBitFWProxy) RedBitFWProxy.getJniInstance();
                proxy.loginGameNetworkRequested = false;
                if (success) {
                    proxy.retrieveFriendsScores();
                }
            }
        });
    }
}
