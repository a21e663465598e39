// Stand-in for Unity Ads: no ad server. The fetch ends at init, done while a network is connected
// and failed while none is; a video plays at once and ends completed.
package com.unity3d.ads.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class UnityAds {

    private static IUnityAdsListener listener;
    private static boolean ready;

    public static void init(Context context, IUnityAdsListener unityAdsListener) {
        listener = unityAdsListener;
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        ready = network != null && network.isConnectedOrConnecting();
        if (ready) {
            listener.onFetchCompleted();
        } else {
            listener.onFetchFailed();
        }
    }

    public static boolean canShow() {
        return ready;
    }

    public static void show() {
        // The reward key is fixed here; Unity Ads reports the current reward item's key.
        listener.onVideoCompleted("rewardedVideo", false);
    }
}
