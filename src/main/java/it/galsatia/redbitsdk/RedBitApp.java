/*
 * Owns the single analytics Tracker that RBActivityManager and RBUtils reach by casting
 * getApplication() to this class.
 */
package it.galsatia.redbitsdk;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class RedBitApp extends Application {

    private Tracker globalTracker;

    /**
     * The one analytics tracker of the app, made on first use.
     */
    public synchronized Tracker getGlobalTracker() {
        // synchronized, so two first callers cannot make two trackers.
        if (globalTracker == null) {
            globalTracker = new Tracker();
        }
        return globalTracker;
    }
}
