/*
 * Bridges a native game engine and the Android side. The engine calls public methods by name
 * through AndroidNDKHelper, passing a JSONObject. Replies go back with SendMessageWithParameters,
 * under either a callback name taken from the payload or a fixed event name. Events from ad,
 * billing and leaderboard code arrive as local broadcasts; the receivers registered in the
 * constructor turn each one into a JSON message sent under the same action name. UI work is posted
 * to the UI thread. State shared across calls includes the single instance, the current activity,
 * a per-leaderboard cache of friends' scores, a sign-in flag, and preference keys that drive the
 * review popup.
 */
package it.galsatia.redbitsdk;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.LeaderboardScore;

import it.galsatia.redbitsdk.admob.RBAdMobManager;
import it.galsatia.redbitsdk.iabhelperutils.SkuDetails;
import it.tinygames.uptap.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one instance per process. getJniInstance hands that same object to the native side, so
 * getInstance has to run before it or the native side gets null.
 */
public class RedBitFWProxy {

	/**
	 * Null until the first getInstance call. Because it is static, it outlives any single
	 * activity.
	 */
	private static RedBitFWProxy mInstance = null;

    /**
     * Replaced on every getInstance call. All UI, preference and broadcast work uses whichever
     * activity was passed last.
     */
    private IRedBitActivity redBitActivity;

    /**
     * Keyed by a leaderboard id string, an entry of kLeaderboardsIDAndroid. Each value is a list
     * of Bundles holding the strings name, formatScore and skinId.
     * retrieveLeaderboardFriendsScores writes it and getFriendsScoreAndNamesReceiver reads it. A
     * later retrieval for the same id replaces the whole list.
     */
    private HashMap<String, ArrayList<Bundle>> scores = new HashMap<String, ArrayList<Bundle>>();

    //Local player's scores retrieved
    public static final String localPlayerScoreRetrieved = "localPlayerScoreRetrieved";

    /**
     * Set to true when loginGameNetworkReceiver starts a sign-in. Nothing in this class sets it
     * back to false, so while it stays true no further sign-in is started from there.
     */
    public boolean loginGameNetworkRequested = false;
    
    /**
     * Request code passed with the leaderboard activity; the activity's result for that screen
     * comes back tagged with it.
     */
    private static final int REQUEST_LEADERBOARD = 10001;

    /**
     * This runs once, when the singleton is created. It registers this object with
     * AndroidNDKHelper and subscribes ten receivers by action name. Each action string must match
     * exactly the one its sender broadcasts.
     */
    private RedBitFWProxy(IRedBitActivity redBitActivity) {
        this.redBitActivity = redBitActivity;
        // Registering this object as the NDK receiver is what lets the engine call its public
        // methods by name.
        AndroidNDKHelper.SetNDKReceiver(this);

        // Every receiver is registered with the local broadcast manager, so only broadcasts sent
        // in-process through that manager reach them.
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(adMobBannerLoadReceiver, new IntentFilter("AdMobBannerLoad"));
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(adMobInterstitialLoadReceiver, new IntentFilter("AdMobInterstitialLoad"));
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(didHideBannerReceiver, new IntentFilter("DidHideBanner"));
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(didShowBannerReceiver, new IntentFilter("DidShowBanner"));
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(failedTransactionReceiver, new IntentFilter("failedTransaction"));
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(productPurchasedReceiver, new IntentFilter("productPurchased"));
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(unityAdsFetchFailedReceiver, new IntentFilter("UnityAdsFetchFailed"));
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(unityAdsFetchCompletedReceiver, new IntentFilter("UnityAdsFetchCompleted"));
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(unityAdsRewardReceiver, new IntentFilter("UnityAdsReward"));
        // Uses the same constant that retrieveLocalPlayerScore puts in its Intent, which keeps
        // sender and receiver matched.
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).registerReceiver(localPlayerScoreRetrievedReceiver, new IntentFilter(localPlayerScoreRetrieved));
    }
    /**
     * The singleton is created on the first call only. Later calls return that first instance,
     * now bound to the activity they pass in, so a recreated activity replaces the old one.
     */
    static RedBitFWProxy getInstance(IRedBitActivity redBitActivity) {
		// Checked twice. The outer check skips locking once the instance exists; the inner check
		// stops a second instance when two threads pass the outer check at the same moment.
		if (null == mInstance) {
			synchronized (RedBitFWProxy.class) {
				if (null == mInstance) { mInstance = new RedBitFWProxy(redBitActivity); }
			}
		}
		mInstance.redBitActivity = redBitActivity;
		return mInstance;
	}

	/**
	 * Returns null if getInstance has never been called.
	 */
	public static Object getJniInstance(){
		return mInstance;
	}

	/**
	 * Sends {"orientation": n} under the fixed name orientationChanged. A JSON error is only
	 * logged, so the engine then gets nothing.
	 */
	public void orientationChanged(int orientation){
        try {
            JSONObject msg = new JSONObject();
            msg.put("orientation", orientation);
            AndroidNDKHelper.SendMessageWithParameters("orientationChanged", msg);
        } catch (JSONException e) {
            RBUtils.debugLog(e.getMessage());
        }
    }

    // ============================================= RECEIVERS ================================================

    public void didInitReceiver(JSONObject data) {
        RBUtils.debugLog("RedBitFWProxy::didInitReceiver");

        // Captured now, so the runnable uses the activity current at this call even if a later
        // getInstance swaps the field before the runnable runs.
        final IRedBitActivity activity = redBitActivity;

                redBitActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        // The splash check runs only after the engine reports it has initialised,
                        // and always on the UI thread.
                        activity.getActivityManager().checkSplash();

                    }
                });
    }

    public void displayAlertReceiver(JSONObject data) {

        // Both keys are required. If either is missing, getString throws, no alert is shown, and
        // only a log line is written.
        try {
            final String title = data.getString("title");
            final String message = data.getString("message");

            // The strings are read on the calling thread; only the alert itself is posted to the
            // UI thread.
            redBitActivity.runOnUiThread(new Runnable() {
                public void run() {
                    RBUtils.displayAlert(redBitActivity.getActivity(), title, message);
                }
            });

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy::displayAlertReceiver" + e.getMessage());
        }
    }

    // { "url" : "http://www.google.com" }
    public void openUrlReceiver(JSONObject data) {
        try {
            // If the url key is missing, the method logs and returns without opening anything.
            final String url = data.getString("url");

            redBitActivity.runOnUiThread(new Runnable() {
                public void run() {
                    RBUtils.openUrl(redBitActivity.getActivity(), url);
                }
            });

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy::openUrlReceiver" + e.getMessage());
        }
    }

    // {"category": "appConsigliata", "url" : "http://www.google.com", "id": "com.example"}
    public void openAppUrlReceiver(JSONObject data) {
        try {

            // All three keys are needed. If any one is missing, neither tracking nor opening
            // happens.
            final String category = data.getString("category");
            final String url = data.getString("url");
            final String id = data.getString("id");

            // Posts through the Activity's own runOnUiThread rather than the wrapper's. The
            // promotion is tracked first, then the URL opens.
            redBitActivity.getActivity().runOnUiThread(new Runnable() {
                public void run() {

                    RBUtils.trackCrossPromotion(redBitActivity.getActivity(), category, id);
                    RBUtils.openUrl(redBitActivity.getActivity(), url);
                }
            });

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy::openAppUrlReceiver" + e.getMessage());
        }
    }

    /**
     * Takes a plain String and returns a boolean directly, unlike the JSON receivers, which reply
     * through messages.
     */
    public boolean checkInstalledApp(String appId){
        return RBUtils.checkInstalledApp(redBitActivity.getActivity(), appId);
    }

    public void backButtonReceiver(JSONObject data) {

        // With an interstitial on screen, back dismisses it through its close button instead of
        // offering to quit.
        if (redBitActivity.getActivityManager().isInterstitialOnScreen()) {

            redBitActivity.runOnUiThread(new Runnable() {
                public void run() {
                    // Expects a view with id close_button_id to be in the activity's layout while
                    // the interstitial is shown; performClick runs that button's own close
                    // handling.
                    redBitActivity.getActivity().findViewById(R.id.close_button_id).performClick();
                }
            });
        } else {

            redBitActivity.runOnUiThread(new Runnable() {
                public void run() {

                    // Quit?
                    AlertDialog.Builder bld = new AlertDialog.Builder(redBitActivity.getActivity());

                    // The dialog text is hardcoded here rather than taken from string resources.
                    bld.setTitle("Quit?");
                    bld.setMessage("Are you sure you want to quit the game?");
                    bld.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                            // Yes finishes the activity. No has a null listener, so it only
                            // dismisses the dialog.
                            redBitActivity.getActivity().finish();
                        }
                    });
                    bld.setNegativeButton("No", null);
                    bld.create().show();
                }
            });
        }
    }

    // {"name" : "main"}
    public void setScreenViewName(JSONObject data){

        RBUtils.debugLog("RedBitFWProxy::setScreenViewName");

        try {
            // A missing name key means no screen view is sent, only a log line.
            String screenName = data.getString("name");

            // The name is stored first so that the screen view sent next reports it.
            RBActivityManager.getInstance().setGAScreenName(screenName);
            RBActivityManager.getInstance().sendGAScreenView();

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy::setScreenViewName" + e.getMessage());
        }
    }

    // {"message": "stai giocando", "title" : "condividi"}
    public void shareReceiver(JSONObject data){

        try {
            // Both message and title are required; the share sheet opens on the UI thread.
            final String message = data.getString("message");
            final String title = data.getString("title");

            redBitActivity.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RBUtils.share(redBitActivity.getActivity(), message, title);
                }
            });

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy::shareReceiver" + e.getMessage());
        }
    }

    /* ****************** PUSH NOTIFICATIONS ******************* */

    public void registerForPushNotifications() {
        // Each push method fetches the RBPushManager for the current activity and delegates to it.
        // There is no JSON payload and no reply to the engine.
        RBPushManager pushManager = RBPushManager.getInstance(redBitActivity);
        pushManager.registerForPushNotifications();
    }
    public void deregisterForPushNotifications() {
        RBPushManager pushManager = RBPushManager.getInstance(redBitActivity);
        pushManager.deregisterForPushNotifications();
    }

    /**
     * date is an int count of seconds. The 1000L factor makes the product a long before
     * multiplying, so 1,000,000,000 s becomes 1,000,000,000,000 ms instead of overflowing the int
     * limit of 2,147,483,647. Date reads it as milliseconds since the epoch.
     */
    public void scheduleLocalNotification(String message, int date, String userId) {
        RBUtils.debugLog("RedBitFWProxy::scheduleLocalNotification");

        // date is in seconds
        Date d = new Date(date * 1000L);

        RBPushManager pushManager = RBPushManager.getInstance(redBitActivity);
        pushManager.scheduleLocalNotification(message, d, userId);
    }

    /**
     * Removes the local notifications scheduled for this userId.
     */
    public void unscheduleLocalNotifications(String userId) {
        RBUtils.debugLog("RedBitFWProxy::unscheduleLocalNotifications");

        RBPushManager pushManager = RBPushManager.getInstance(redBitActivity);
        pushManager.unscheduleLocalNotifications(userId);
    }

    /* ****************** INTERSTITIAL ******************* */

    public void loadInterstitial(JSONObject data) {
        // The payload is ignored. Loading and display both happen on the UI thread through
        // RBAdMobManager.
        redBitActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RBAdMobManager.getInstance(redBitActivity.getActivity()).loadInterstitial();
            }
        });
    }

    public void displayInterstitial(JSONObject data) {
        redBitActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RBAdMobManager.getInstance(redBitActivity.getActivity()).displayInterstitial();
            }
        });
    }

    /* ****************** BANNER ******************* */

    public void displayBanner(JSONObject data) {
        try {
            // bottom and animated are both required booleans. If either is missing, the error is
            // logged and no banner is shown.
            final boolean atBottom = data.getBoolean("bottom");
            final boolean animated = data.getBoolean("animated");

            redBitActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    RBAdMobManager.getInstance(redBitActivity.getActivity()).displayBanner(atBottom, animated);
                }
            });

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy" + e.getMessage());
        }
    }

    public void hideBanner(JSONObject data) {
        try {
            // animated is required; without it the banner stays as it is.
            final boolean animated = data.getBoolean("animated");

            redBitActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    RBAdMobManager.getInstance(redBitActivity.getActivity()).hideBanner(animated);
                }
            });
        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy" + e.getMessage());
        }
    }

    public void getBannerH(JSONObject data) {
        try {

            // Replies at once on the calling thread with {"h": height}, sent under the name the
            // engine supplied in callback.
            String callback = data.getString("callback");
            JSONObject msg = new JSONObject();
            double bannerH = RBAdMobManager.getInstance(redBitActivity.getActivity()).getBannerHPoints();
            msg.put("h", bannerH);
            AndroidNDKHelper.SendMessageWithParameters(callback, msg);

        } catch (JSONException e) {
            RBUtils.debugLog(e.getMessage());
        }
    }

    /* ****************** APP BUTTONS ******************* */

    public void showAppButtons(JSONObject data) {

        // Buttons stay hidden while the splash is on screen. hideAppButtons has no such check.
        if (!redBitActivity.getActivityManager().isSplashOnScreen()){
            RBUtils.RBAppButtons.showButtons();
        }
    }

    public void hideAppButtons(JSONObject data) {

        RBUtils.RBAppButtons.hideButtons();
    }

    public void updateButtonsPositions(JSONObject data) {
    }

    /* ****************** GAME NETWORK ******************* */

    public void loginGameNetworkReceiver(JSONObject data) {
        // Starts a sign-in only if the player is not signed in and no sign-in was requested
        // earlier. The flag is set before the call, so a second message arriving during sign-in
        // does nothing.
        if (!redBitActivity.isSignedIn() && !loginGameNetworkRequested) {
            loginGameNetworkRequested = true;
            redBitActivity.beginUserInitiatedSignIn();
        }
    }

    // {"leaderboard": 0, "score": 1234, "context": "multiplayer"}
    public void submitScoreReceiver(JSONObject data) {
        try {
            // leaderboard is an index into kLeaderboardsIDAndroid, not an id, and must be within
            // that array's bounds.
            int leaderboard_id = data.getInt("leaderboard");
            int score = data.getInt("score");

            // The context, when there is one, is kept as the score's tag.
            String context = null;
            if(data.has("context")) {
                context = data.getString("context");
            }
            // When context is absent it stays null, so the score is submitted with no tag.
            GamesClient.getInstance().submitScore(RBAppConstants.kLeaderboardsIDAndroid[leaderboard_id], score, context);

        } catch (JSONException e) {
            RBUtils.debugLog(e.getMessage());
        }
    }

    // {"leaderboard": 0}
    public void openLeaderboardReceiver(JSONObject data) {
        try {
            int leaderboard_id = data.getInt("leaderboard");
            RBUtils.debugLog("Open leaderboard " + leaderboard_id);
            // Opens the leaderboard screen for the indexed id. Its result returns to the activity
            // under REQUEST_LEADERBOARD.
            redBitActivity.getActivity().startActivityForResult(GamesClient.getInstance().getLeaderboardIntent(RBAppConstants.kLeaderboardsIDAndroid[leaderboard_id]), REQUEST_LEADERBOARD);
        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy" + e.getMessage());
        }

    }

    // {"leaderboard": 0}
    public void getMyScoreForLeaderboardReceiver(JSONObject data) {
        try {
            int leaderboard_id = data.getInt("leaderboard");
            // Maps the index to the id string. The answer reaches the engine later through a
            // broadcast, not through this call.
            retrieveLocalPlayerScore(RBAppConstants.kLeaderboardsIDAndroid[leaderboard_id]);
        }

        catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy" + e.getMessage());
        }
    }

    public void retrieveLocalPlayerScore(String leaderboardId) {

        RBUtils.debugLog("Getting my score for leaderboard " + leaderboardId);

        // The load runs on the current thread, and its result is used straight away.
        LeaderboardScore score = GamesClient.getInstance().loadCurrentPlayerScore(leaderboardId);
        Intent intent = new Intent(localPlayerScoreRetrieved);
        // status tells whether a score exists. The score extra is added only when one does, so the
        // receiver otherwise reads its default of 0.
        intent.putExtra("status", score != null);
        if (score != null) {
            intent.putExtra("score", score.getRawScore());
        }
        intent.putExtra("leaderboardId", leaderboardId);
        // Sent as a local broadcast; localPlayerScoreRetrievedReceiver picks it up and forwards it
        // to the engine.
        LocalBroadcastManager.getInstance(redBitActivity.getActivity()).sendBroadcast(intent);
    }

    /**
     * Turns the broadcast into {status, score, leaderboardId} and sends it under the
     * localPlayerScoreRetrieved name. With no score, status is false and score is 0.
     */
    private BroadcastReceiver localPlayerScoreRetrievedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            RBUtils.debugLog("Local player score retrieved: " + intent.getLongExtra("score", 0));

            JSONObject msg = new JSONObject();

            try {

                msg.put("status", intent.getBooleanExtra("status", false));
                msg.put("score", intent.getLongExtra("score", 0));
                msg.put("leaderboardId", intent.getStringExtra("leaderboardId"));
                AndroidNDKHelper.SendMessageWithParameters(localPlayerScoreRetrieved, msg);

            } catch (JSONException e) {
                RBUtils.debugLog("RedBitFWProxy::localPlayerScoreRetrievedReceiver" + e.getMessage());
            }

        }
    };

    // {"leaderboard": 0, "callback": "xxx"}
    public void getFriendsScoreAndNamesReceiver(JSONObject data) {

        try {

            int leaderboard_id = data.getInt("leaderboard");
            String callback = data.getString("callback");
            // The index is mapped to the id string, which is the cache key.
            String leaderboard = RBAppConstants.kLeaderboardsIDAndroid[leaderboard_id];

            // Reply shape: {status: true, scores: [{name, score, skinId}, ...]} when the cache has
            // this leaderboard, else {status: false}. The cache fills only after
            // retrieveFriendsScores or retrieveLeaderboardFriendsScores has run for this id. A
            // loaded leaderboard with no friends gives status true and an empty array.
            JSONObject msg = new JSONObject();
            //check if we have data
            if(scores.containsKey(leaderboard))
            {
                //use scores to populate a json array
                msg.put("status", true);

                JSONArray scoresArray = new JSONArray();

                for(Bundle b : scores.get(leaderboard)) {
                    JSONObject o = new JSONObject();
                    o.put("name", b.get("name"));
                    // score carries the display-formatted string stored as formatScore, not the
                    // raw value.
                    o.put("score", b.get("formatScore"));
                    o.put("skinId", b.get("skinId"));
                    scoresArray.put(o);
                }

                msg.put("scores", scoresArray);
            }
            else {
                msg.put("status", false);
            }
            AndroidNDKHelper.SendMessageWithParameters(callback, msg);

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy::getFriendsScoreAndNamesReceiver " + e.getMessage());
        }

    }

    public void retrieveFriendsScores() {
                // Refreshes the cache for every configured leaderboard, one after another on the
                // calling thread.
                for(int i = 0; i < RBAppConstants.kLeaderboardsIDAndroid.length; i++) {
                    retrieveLeaderboardFriendsScores(RBAppConstants.kLeaderboardsIDAndroid[i]);
                }
    }

    /**
     * Each friend's score becomes a Bundle of three strings, with the tag stored as skinId. The
     * new list replaces any earlier one for this id, so friends missing from the latest load drop
     * out.
     */
    public void retrieveLeaderboardFriendsScores(final String leaderboardId) {
        ArrayList<Bundle> friendsScores = new ArrayList<Bundle>();
        for (LeaderboardScore s : GamesClient.getInstance().loadFriendsScores(leaderboardId)) {
            Bundle b = new Bundle();
            b.putString("name", s.getScoreHolderDisplayName());
            b.putString("formatScore", s.getDisplayScore());
            b.putString("skinId", s.getScoreTag());
            friendsScores.add(b);
        }
        scores.put(leaderboardId, friendsScores);
    }

    /* ****************** IN APP ******************* */

    public void IAPReady(JSONObject data) {
        // Once the engine reports the store is ready, the consumable check runs on the UI thread;
        // the payload is ignored.
        redBitActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                RBIABManager.getInstance(redBitActivity.getActivity()).checkConsumable();
            }
        });
    }

    public void buyProduct(JSONObject data) {
        try {

            String callback = data.getString("callback");
            String product_id = data.getString("product_id");

            // Checks connectivity before anything else. No active network counts as offline, while
            // a network that is still connecting counts as connected.
            ConnectivityManager cm =
                    (ConnectivityManager)redBitActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            if(!isConnected) {
                // When offline, an alert is shown and {status: false, error} goes to the callback,
                // then the method returns without buying.
                RBUtils.displayAlert(redBitActivity.getActivity(), "Warning", "Internet connection not available");
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("status", false);
                    msg.put("error", "Internet connection not available");
                    AndroidNDKHelper.SendMessageWithParameters(callback, msg);
                } catch (JSONException e) {
                    RBUtils.debugLog("RedBitFWProxy: " + e.getMessage());
                }
                return;
            }

            // Only ids listed in kIABCItemsIDs or kIABNCItemsIDs can be bought. An id in neither
            // list gets the "Product not available" alert and a false status.
            if(!(Arrays.asList(RBAppConstants.kIABCItemsIDs).contains(product_id)) && !(Arrays.asList(RBAppConstants.kIABNCItemsIDs).contains(product_id))) {
                RBUtils.displayAlert(redBitActivity.getActivity(), "Warning", "Product not available");
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("status", false);
                    msg.put("error", "Product not available");
                    AndroidNDKHelper.SendMessageWithParameters(callback, msg);
                } catch (JSONException e) {
                    RBUtils.debugLog("RedBitFWProxy::buyProduct " + e.getMessage());
                }
                return;
            }

            // No reply goes to callback on this path. Purchase outcomes reach the engine through
            // productPurchasedReceiver and failedTransactionReceiver, under fixed names.
            RBIABManager.getInstance(redBitActivity.getActivity()).buyProduct(product_id);

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
        }
    }

    // {"callback": USelectedTransaction}
    public void retrieveProducts(JSONObject data) {
        try {

            String callback = data.getString("callback");

            // A new listener keeps the callback name, so the reply can go out whenever the manager
            // calls back.
            RBIABManager.getInstance(redBitActivity.getActivity()).retrieveProducts(new OnProductsRetrievedListenerCallback(callback));

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
        }
    }

    /**
     * Holds one callback name. retrieveProducts creates a fresh instance for each request.
     */
    private class OnProductsRetrievedListenerCallback implements RBIABManager.OnProductsRetrievedListener {

        private String callback;

        public OnProductsRetrievedListenerCallback(String callback) {
            this.callback = callback;
        }

        /**
         * On success it replies {status: true, products: [{title, id, price}]}, with id taken from
         * getSku. On failure it sends only {status: false}.
         */
        public void onProductsRetrieved(boolean status, ArrayList<SkuDetails> products) {

            try {

                JSONObject msg = new JSONObject();
                if(status) {
                    msg.put("status", true);

                    JSONArray productsArray = new JSONArray();

                    for(SkuDetails s : products) {
                        JSONObject o = new JSONObject();

                        o.put("title", s.getTitle());
                        o.put("id", s.getSku());
                        o.put("price", s.getPrice());

                        productsArray.put(o);
                    }

                    msg.put("products", productsArray);
                }
                else {
                    msg.put("status", false);
                }
                AndroidNDKHelper.SendMessageWithParameters(callback, msg);

            } catch (JSONException e) {
                RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
            }
        }
    }

    // {"callback" : USelectedTransaction}
    public void restoreProducts(JSONObject data){

        RBUtils.debugLog("RedBitFWProxy: restoreProducts");

        try {

            String callback = data.getString("callback");

            RBUtils.debugLog("RedBitFWProxy: restoreProducts callback " + callback);

            // Uses the same connectivity test as buyProduct. Offline, it alerts and replies false,
            // and no restore is attempted.
            ConnectivityManager cm =
                    (ConnectivityManager)redBitActivity.getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            boolean isConnected = activeNetwork != null &&
                    activeNetwork.isConnectedOrConnecting();

            if(!isConnected) {
                RBUtils.displayAlert(redBitActivity.getActivity(), "Warning", "Internet connection not available");
                try {
                    JSONObject msg = new JSONObject();
                    msg.put("status", false);
                    msg.put("error", "Internet connection not available");
                    AndroidNDKHelper.SendMessageWithParameters(callback, msg);
                } catch (JSONException e) {
                    RBUtils.debugLog("RedBitFWProxy: " + e.getMessage());
                }
            }
            else {
                // status true is sent right after restoreProducts is called. It reports that the
                // restore was started, not how it ended.
                RBIABManager.getInstance(redBitActivity.getActivity()).restoreProducts();

                try {
                    JSONObject msg = new JSONObject();
                    msg.put("status", true);
                    AndroidNDKHelper.SendMessageWithParameters(callback, msg);
                } catch (JSONException e) {
                    RBUtils.debugLog("RedBitFWProxy: " + e.getMessage());
                }
            }

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
        }
    }

    // { "transaction_id": "xxxx" }
    public void finishTransaction(JSONObject data){

        try {

            // A missing transaction_id means finishTransaction is not called, only logged.
            String transaction_id = data.getString("transaction_id");

            RBIABManager.getInstance(redBitActivity.getActivity()).finishTransaction(transaction_id);

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy:: " + e.getMessage());
        }
    }

    // { "category": "appconsigliata", "action": "back", "label": "" }
    public void trackEvent(JSONObject data){

        try {

            String category = data.getString("category");
            String action = data.getString("action");

            // label is optional, and the two branches differ only in setting it. A missing
            // category or action sends no event.
            if(data.has("label")) {

                String label = data.getString("label");

                // The tracker comes from the Application, which has to be a RedBitApp or the cast
                // throws ClassCastException.
                Tracker t = ((RedBitApp)redBitActivity.getActivity().getApplication()).getGlobalTracker();

                t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(label)
                        .build());
            }
            else {
                Tracker t = ((RedBitApp)redBitActivity.getActivity().getApplication()).getGlobalTracker();

                t.send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .build());
            }

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy" + e.getMessage());
        }
    }

    /* ****************** UNITY ADS ******************* */

    public void canShowAds(JSONObject data) {
        try {

            String callback = data.getString("callback");


            JSONObject msg = new JSONObject();
            // Replies at once with {"canShowAds": bool} under the callback name.
            msg.put("canShowAds", RBUnityAdsManager.getInstance(redBitActivity.getActivity()).canShowAds());
            AndroidNDKHelper.SendMessageWithParameters(callback, msg);


        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy" + e.getMessage());
        }
    }

    public void showIncentVideo(JSONObject data) {
        // The payload is ignored, and the call is made on the calling thread, not posted to the UI
        // thread.
        RBUnityAdsManager.getInstance(redBitActivity.getActivity()).showIncentVideo();
    }

    /**
     * When a banner loads, its height is sent under AdMobBannerLoad, in the same {"h": height}
     * shape that getBannerH uses.
     */
    private BroadcastReceiver adMobBannerLoadReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {

            JSONObject msg = new JSONObject();

            double bannerH = RBAdMobManager.getInstance(context).getBannerHPoints();
            msg.put("h", bannerH);
            AndroidNDKHelper.SendMessageWithParameters("AdMobBannerLoad", msg);

        } catch (JSONException e) {
            RBUtils.debugLog("RedBitFWProxy::adMobBannerLoadReceiver " + e.getMessage());
        }
    }
    };

    /**
     * This receiver and the banner and fetch receivers below it forward only the event name, with
     * an empty JSON object.
     */
    private BroadcastReceiver adMobInterstitialLoadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject msg = new JSONObject();
            AndroidNDKHelper.SendMessageWithParameters("AdMobInterstitialLoad", msg);
        }
    };

    private BroadcastReceiver didHideBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject msg = new JSONObject();
            AndroidNDKHelper.SendMessageWithParameters("DidHideBanner", msg);
        }
    };

    private BroadcastReceiver didShowBannerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            JSONObject msg = new JSONObject();
            AndroidNDKHelper.SendMessageWithParameters("DidShowBanner", msg);
        }
    };

    private BroadcastReceiver unityAdsFetchFailedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            JSONObject msg = new JSONObject();
            AndroidNDKHelper.SendMessageWithParameters("UnityAdsFetchFailed", msg);
        }
    };

    private BroadcastReceiver unityAdsFetchCompletedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            JSONObject msg = new JSONObject();
            AndroidNDKHelper.SendMessageWithParameters("UnityAdsFetchCompleted", msg);
        }
    };


    /**
     * reward falls back to 50.0 when the broadcast carries no float extra named reward.
     */
    private BroadcastReceiver unityAdsRewardReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            JSONObject msg = new JSONObject();
            try {
                msg.put("reward", intent.getFloatExtra("reward", 50.0f));
                AndroidNDKHelper.SendMessageWithParameters("UnityAdsReward", msg);

            } catch (JSONException e) {
                RBUtils.debugLog("RedBitFWProxy::unityAdsRewardReceiver" + e.getMessage());
            }
        }
    };

    /**
     * Reads product_id and transaction_id from the intent's extras. getExtras is null when the
     * broadcast has no extras at all, and getString gives null for a missing key.
     */
    private BroadcastReceiver productPurchasedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            JSONObject msg = null;

            try {
                msg = new JSONObject();
                msg.put("product_id", intent.getExtras().getString("product_id"));
                msg.put("transaction_id", intent.getExtras().getString("transaction_id"));
                AndroidNDKHelper.SendMessageWithParameters("productPurchased", msg);

            } catch (JSONException e) {
                RBUtils.debugLog("RedBitFWProxy::productPurchasedReceiver" + e.getMessage());
            }
        }
    };

    /**
     * Sends status false with an empty product_id. The intent's extras are not read, so the
     * message does not say which product failed.
     */
    private BroadcastReceiver failedTransactionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            JSONObject msg = null;

            try {
                msg = new JSONObject();
                msg.put("status", false);
                msg.put("product_id", "");
                AndroidNDKHelper.SendMessageWithParameters("failedTransaction", msg);

            } catch (JSONException e) {
                RBUtils.debugLog("RedBitFWProxy::failedTransactionReceiver" + e.getMessage());
            }
        }
    };

    public void increaseReviewCounterAndShow(JSONObject data)
    {
        // canShow defaults to false if it is absent, so the counter still advances but the popup
        // is not tried.
        boolean canShow = false;
        try {
            canShow = data.getBoolean("canShow");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());

        // The counter persists across launches. Example: with canShow true, the call that raises
        // it from 19 to 20 tries the popup and stores 0. With canShow false it keeps climbing past
        // 20, and the next call with canShow true tries the popup.
        int counter = settings.getInt("rb_feedbackCounter", 0);

        counter ++;

        if (counter>=20  && canShow){
            // The counter is reset to 0 even when showReviewPopup's own checks decide not to show
            // anything.
            showReviewPopup(null);
            counter = 0;
        }

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt("rb_feedbackCounter", counter);
        // commit writes to storage synchronously, before the method returns.
        editor.commit();
    }

    public void showReviewPopup(JSONObject data){

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity());

        // The checks run in order: the never-show flag, then the next allowed time, then one hour
        // after rb_appExecutionTime, then whether this version was answered. Any failing check
        // returns silently.
        boolean neverShow = settings.getBoolean("rb_never_show_popup", false);
        if(!neverShow) {

            // rb_popupTimeStamp is the earliest time, in milliseconds, for the next popup. When
            // unset it reads 0, so there is no wait.
            long popupTimestamp = settings.getLong("rb_popupTimeStamp", 0);

            if(System.currentTimeMillis() >= popupTimestamp) {
                // rb_appExecutionTime is read here but not written anywhere in this class. With
                // its default of 0, adding 3,600,000 ms (one hour) still lets the check pass.
                long appExecutionTime = settings.getLong("rb_appExecutionTime", 0);

                appExecutionTime += 1000 * 60 * 60; //Un'ora

                if(System.currentTimeMillis() >= appExecutionTime) {

                    // Stays 0 if the package lookup fails, and answers are then stored under the
                    // version-0 key.
                    int currentVersionCode = 0;

                    try {
                        PackageInfo pInfo = redBitActivity.getActivity().getPackageManager().getPackageInfo(redBitActivity.getActivity().getPackageName(), 0);
                        currentVersionCode = pInfo.versionCode;
                    } catch (PackageManager.NameNotFoundException e) {
                        RBUtils.debugLog("RedBitFWProxy::showReviewPopup " + e.getMessage());
                    }

                    // This is true once this version's popup has been answered. Every answer that
                    // sets it stops the popup for this version code only.
                    boolean versionAnswered = settings.getBoolean("rb_popup_version_" + Integer.toString(currentVersionCode), false);

                    if(!versionAnswered) {
                        // Chooses which review text the Yes path shows. reviewPopup sets this flag
                        // when the player picks rate.
                        final boolean hasReviewLeft = settings.getBoolean("rb_review_leaved", false);


                        final int fCurrentVersionCode = currentVersionCode;

                        // The engine may call from its own thread, so the dialog is built and
                        // shown on the UI thread.
                        redBitActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                new AlertDialog.Builder(redBitActivity.getActivity())
                                        .setTitle(R.string.like_popup_title)
                                        .setMessage(R.string.like_popup_message)
                                        .setPositiveButton(R.string.show_yes, new DialogInterface.OnClickListener() {

                                            public void onClick(DialogInterface dialog, int which) {
                                                if (!hasReviewLeft) {
                                                    reviewPopup(redBitActivity.getActivity().getString(R.string.review_popup_title_1), redBitActivity.getActivity().getString(R.string.review_popup_message_1), fCurrentVersionCode);
                                                } else {
                                                    reviewPopup(redBitActivity.getActivity().getString(R.string.review_popup_title_2), redBitActivity.getActivity().getString(R.string.review_popup_message_2), fCurrentVersionCode);

                                                }

                                            }
                                        })
                                        .setNegativeButton(R.string.show_no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // ask for feedback instead
                                                feedbackPopup(fCurrentVersionCode);
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });
						
                    }
                }
            }
        }    	
    }

    /**
     * Offers three choices. Rate marks this version answered, waits a day, records that a review
     * was left and opens the store. Later only waits a day. Never stops every future popup through
     * rb_never_show_popup.
     */
    private void reviewPopup(String Title, String Message, final int versionCode)
    {

        new AlertDialog.Builder(redBitActivity.getActivity())
            .setTitle(Title)
            .setMessage(Message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // let's rate it

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
                    // Marks this version as answered, which stops the popup for this version code.
                    editor.putBoolean("rb_popup_version_" + Integer.toString(versionCode), true);

                    // Reset timestamp per il prossimo popup
                    long popupTimestamp = System.currentTimeMillis() + (1000 * 60 * 60 * 24);
                    // 1000*60*60*24 = 86,400,000 ms, one day. That fits in an int, and the sum is
                    // then taken as a long.
                    editor.putLong("rb_popupTimeStamp", popupTimestamp);
                    editor.putBoolean("rb_review_leaved", true);
                    editor.commit();

                    // The market: scheme is tried first. If no activity handles it, the same
                    // details page opens as a web page instead.
                    Uri uri = Uri.parse("market://details?id=" + redBitActivity.getActivity().getPackageName());
                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                    try {
                        redBitActivity.getActivity().startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        redBitActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + redBitActivity.getActivity().getPackageName())));
                    }                        		
                }
            })
            .setNeutralButton(R.string.show_later, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    // Later does not mark the version as answered, so the popup can return a day
                    // later for the same version.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();

                    // Reset timestamp per il prossimo popup
                    long popupTimestamp = System.currentTimeMillis() + (1000 * 60 * 60 * 24);                        
                    editor.putLong("rb_popupTimeStamp", popupTimestamp);
                    editor.commit();
                }
            })
            .setNegativeButton(R.string.show_never, new DialogInterface.OnClickListener() {

            	// Sets a flag that blocks the popup for all versions, unlike never in
            	// feedbackPopup, which blocks only this version.
            	public void onClick(DialogInterface dialog, int which) {
                    // do nothing but set not to show the popup again
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
                    editor.putBoolean("rb_never_show_popup",true);
                    editor.commit();
            	}
            })
            .setIcon(android.R.drawable.ic_dialog_info)
            .show();
    }
	
    /**
     * Shown when the player answers no to the first question. Both buttons mark this version
     * answered and push the next popup back a day; only Yes also opens an email chooser.
     */
    private void feedbackPopup(final int versionCode)
    {
        new AlertDialog.Builder(redBitActivity.getActivity())
            .setTitle(R.string.feedback_popup_title)
            .setMessage(R.string.feedback_popup_message)
            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
                        editor.putBoolean("rb_popup_version_" + Integer.toString(versionCode), true);

                        // Reset timestamp per il prossimo popup
                        long popupTimestamp = System.currentTimeMillis()  + (1000 * 60 * 60 * 24);     
                        editor.putLong("rb_popupTimeStamp", popupTimestamp);
                        editor.commit();                        	
                        
                        // ACTION_SENDTO with a mailto URI lets the chooser offer email apps. The
                        // subject is a resource string with a fixed suffix appended.
                        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                                "mailto","support@studio.example", null));
                        intent.putExtra(Intent.EXTRA_SUBJECT, redBitActivity.getActivity().getString(R.string.email_object) + "UpTap");
                        intent.putExtra(Intent.EXTRA_TEXT, redBitActivity.getActivity().getString(R.string.email_text));
                        // FLAG_ACTIVITY_NEW_TASK starts the mail app in its own task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        try {
                            // If no activity can be started for the chooser, a contact web page
                            // opens instead.
                            redBitActivity.getActivity().startActivity(Intent.createChooser(intent, "Send Email"));
                        } catch (ActivityNotFoundException e) {
                            redBitActivity.getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.studio.example/contact-us")));
                        }   
                }
                    
            })
            .setNegativeButton(R.string.show_never, new DialogInterface.OnClickListener() {

            	public void onClick(DialogInterface dialog, int which) {
                    // do nothing but set not to show the popup again for this version
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(redBitActivity.getActivity()).edit();
                    // Never here still delays the next popup by a day, and it affects only this
                    // version code.
                    editor.putBoolean("rb_popup_version_" + Integer.toString(versionCode), true);

                    // Reset timestamp per il prossimo popup
                    long popupTimestamp = System.currentTimeMillis()  + (1000 * 60 * 60 * 24);     
                    editor.putLong("rb_popupTimeStamp", popupTimestamp);
                    editor.commit();
            	}
            })
            .setIcon(android.R.drawable.ic_dialog_info)
             .show();
    }
}
