/*
 * Starts Unity Ads on the first getInstance and turns its listener callbacks into local
 * broadcasts: fetch completed, fetch failed, and a reward for a video watched to the end.
 * canShowAds and showIncentVideo only ask the SDK whether a video is ready, so a show request
 * before the fetch has completed plays nothing.
 */
package it.galsatia.redbitsdk;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.unity3d.ads.android.IUnityAdsListener;
import com.unity3d.ads.android.UnityAds;

/**
 * The rewarded videos. The first call makes it and starts the fetch; later calls return that
 * instance.
 */
public class RBUnityAdsManager implements IUnityAdsListener {

    private static RBUnityAdsManager mInstance = null;

    private final Context context;

    private RBUnityAdsManager(Context context) {
        this.context = context;
        // Registers this object as the listener, so every fetch and video callback lands in the
        // methods below.
        UnityAds.init(context, this);
    }

    /**
     * Only the first call's context is used; later calls return that instance whatever they pass.
     */
    public static RBUnityAdsManager getInstance(Context context) {
        if (null == mInstance) {
            synchronized (RBUnityAdsManager.class) {
                if (null == mInstance) { mInstance = new RBUnityAdsManager(context); }
            }
        }
        return mInstance;
    }

    private void broadcast(String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    public boolean canShowAds() {
        return UnityAds.canShow();
    }

    /**
     * With no video ready, nothing plays.
     */
    public void showIncentVideo() {
        if (UnityAds.canShow()) {
            UnityAds.show();
        }
    }

    public void onFetchCompleted() {
        broadcast("UnityAdsFetchCompleted");
    }

    public void onFetchFailed() {
        broadcast("UnityAdsFetchFailed");
    }

    public void onVideoCompleted(String rewardItemKey, boolean skipped) {
        // A skipped video sends nothing at all, so the game only hears of views watched to the
        // end.
        if (!skipped) {
            broadcast("UnityAdsReward");
        }
    }
}
