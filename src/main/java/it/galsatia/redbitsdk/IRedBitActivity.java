/*
 * Declares what the bridge needs from the hosting activity: the Activity itself, posting to the UI
 * thread, the layer manager, and game-network sign-in.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;

/**
 * What RedBitFWProxy needs of the game's activity.
 */
public interface IRedBitActivity {

    Activity getActivity();

    void runOnUiThread(Runnable action);

    RBActivityManager getActivityManager();

    boolean isSignedIn();

    void beginUserInitiatedSignIn();
}
