/*
 * Drives the ad code through bridge calls, then checks the layout and the events sent back. It
 * covers the interstitial from load to close, the banner's placement, animation and height, and
 * the rewarded video with and without a network.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import it.tinygames.uptap.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdsTest extends EngineTestCase {

    private View interstitial() {
        return activity.findViewById(R.id.interstitial);
    }

    private View banner() {
        // The AdView is the banner container's only child, added by RBAdMobManager's constructor.
        return ((ViewGroup) activity.findViewById(R.id.banner)).getChildAt(0);
    }

    @Test
    public void interstitialLoadsShowsAndTheBackButtonClosesIt() throws Exception {
        // displayInterstitial shows something only after this load, since it needs a loaded
        // InterstitialAd.
        call("loadInterstitial", "{}");
        assertNotNull(sent("AdMobInterstitialLoad"));

        call("displayInterstitial", "{}");
        assertEquals(View.VISIBLE, interstitial().getVisibility());

        // With the interstitial overlay up, the back button hides it instead of opening the quit
        // dialog that CoreFeaturesTest checks.
        call("backButtonReceiver", "{}");
        assertEquals(View.GONE, interstitial().getVisibility());
        assertNull(ShadowAlertDialog.getLatestDialog());

        // It was used up.
        call("displayInterstitial", "{}");
        assertEquals(View.GONE, interstitial().getVisibility());
    }

    @Test
    public void noInterstitialLoadedShowsNothing() throws Exception {
        // Without loadInterstitial the field is null, so displayInterstitial leaves the overlay
        // hidden.
        call("displayInterstitial", "{}");
        assertEquals(View.GONE, interstitial().getVisibility());
    }

    @Test
    public void bannerShowsAtTheBottomOrTopAndHides() throws Exception {
        call("displayBanner", "{\"bottom\": true, \"animated\": false}");
        assertEquals(View.VISIBLE, banner().getVisibility());
        assertEquals(Gravity.BOTTOM, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
        // The banner was requested at start; its load event arrives with the height 50 that
        // AdSize.BANNER gives.
        assertEquals(50, sent("AdMobBannerLoad").getInt("h"));
        assertNotNull(sent("DidShowBanner"));

        // A second display moves the visible banner to the top and sends DidShowBanner again, two
        // in all.
        call("displayBanner", "{\"bottom\": false, \"animated\": true}");
        assertEquals(Gravity.TOP, ((FrameLayout.LayoutParams) banner().getLayoutParams()).gravity);
        assertEquals(2, sentAll("DidShowBanner").size());

        call("hideBanner", "{\"animated\": true}");
        // Even with animation the banner is GONE at once, since the visibility is set right after
        // the fade starts.
        assertEquals(View.GONE, banner().getVisibility());
        assertNotNull(sent("DidHideBanner"));
    }

    @Test
    public void bannerHeightAnswersTheCallback() throws Exception {
        call("getBannerH", "{\"callback\": \"bannerH\"}");
        // The height comes back as an event named after the callback given in the call, here
        // bannerH.
        assertEquals(50, sent("bannerH").getInt("h"));
    }

    @Test
    public void rewardedVideoOnlineRewards() throws Exception {
        call("canShowAds", "{\"callback\": \"ads\"}");
        assertTrue(sent("ads").getBoolean("canShowAds"));
        assertNotNull(sent("UnityAdsFetchCompleted"));

        call("showIncentVideo", "{}");
        // The video is not skipped, so the reward event is sent, arriving with reward 50.
        assertEquals(50, sent("UnityAdsReward").getInt("reward"));
    }

    @Test
    public void rewardedVideoOfflineFailsAndPlaysNothing() throws Exception {
        // Without an active network the fetch fails, so canShow stays false.
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        call("canShowAds", "{\"callback\": \"ads\"}");
        assertFalse(sent("ads").getBoolean("canShowAds"));
        assertNotNull(sent("UnityAdsFetchFailed"));

        call("showIncentVideo", "{}");
        // No reward event at all, because UnityAds.show is never reached.
        assertNull(sent("UnityAdsReward"));
    }
}
