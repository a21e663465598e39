// Stand-in for Unity Ads' listener: only the events the app handles.
package com.unity3d.ads.android;

public interface IUnityAdsListener {
    void onFetchCompleted();

    void onFetchFailed();

    void onVideoCompleted(String rewardItemKey, boolean skipped);
}
