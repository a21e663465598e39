/*
 * Static helpers the bridge calls for logging, dialogs, links, sharing, analytics events and the
 * app-button overlay. Each takes the activity to act on, except RBAppButtons, which finds it
 * through RBActivityManager.getInstance and so acts on whichever activity was created last; one
 * RedBitActivity must have been created first.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.google.android.gms.analytics.HitBuilders;

import it.tinygames.uptap.R;

public class RBUtils {

    private static final String TAG = "RedBitSDK";

    public static void debugLog(String message) {
        // String.valueOf logs a null message as the text null.
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * The alert is posted to the UI thread, so the engine's thread may call this too.
     */
    public static void displayAlert(final Activity activity, final String title, final String message) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // A null listener on OK just dismisses the dialog.
                new AlertDialog.Builder(activity)
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    public static void openUrl(Activity activity, String url) {
        // The URL is parsed as given; if no app can view it, startActivity throws
        // ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Only records an event hit with action open and the app id as label; it starts nothing.
     */
    public static void trackCrossPromotion(Activity activity, String category, String appId) {
        ((RedBitApp) activity.getApplication()).getGlobalTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction("open")
                .setLabel(appId)
                .build());
    }

    public static boolean checkInstalledApp(Activity activity, String packageName) {
        try {
            // Flags 0 ask for no extra package data; only whether the lookup throws matters.
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void share(Activity activity, String message, String title) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        // The chooser appears even when only one app can send text, titled with title.
        activity.startActivity(Intent.createChooser(intent, title));
    }

    /**
     * The app's own buttons over the game, in the layout's app-buttons container.
     */
    public static class RBAppButtons {

        public static void showButtons() {
            setVisibility(View.VISIBLE);
        }

        public static void hideButtons() {
            setVisibility(View.GONE);
        }

        private static void setVisibility(final int visibility) {
            // The activity is read before posting, so the runnable acts on the activity that was
            // current at call time; posting lets the engine's thread call this.
            final Activity activity = RBActivityManager.getInstance().getActivity();
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    activity.findViewById(R.id.app_buttons).setVisibility(visibility);
                }
            });
        }
    }
}
