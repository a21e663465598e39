/*
 * Checks the bridge's core features on a Robolectric activity: start-up and the splash,
 * recreation, alerts, links and the installed-app check, the back button, analytics hits, sharing,
 * the app buttons, orientation, and the rating and feedback popups. Each test calls the bridge by
 * name with JSON arguments, then reads the layout, the started intents, the latest dialog, the
 * shared preferences or the events sent back.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import it.tinygames.uptap.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class CoreFeaturesTest extends EngineTestCase {

    private AlertDialog dialog() {
        // Only the latest dialog is returned, so a test that clicks through a chain of popups
        // reads each new one after its click.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private CharSequence title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * The default shared preferences, where the popup counters and flags checked below are kept.
     */
    private SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    @Test
    public void startShowsTheSplashAndRegistersTheBridge() throws Exception {
        // The splash starts visible, and didInitReceiver hides it through
        // RBActivityManager.checkSplash.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash).getVisibility());
        assertNotNull(RedBitFWProxy.getJniInstance());

        call("didInitReceiver", "{}");
        assertFalse(RBActivityManager.getInstance().isSplashOnScreen());
    }

    @Test
    public void aRecreatedActivityTakesOverTheBridge() throws Exception {
        // After recreate, RBActivityManager and RBAdMobManager hold instances made for the new
        // activity, so the checks below must read the new activity's views, hence the
        // reassignment.
        controller.recreate();
        activity = controller.get();

        call("didInitReceiver", "{}");
        assertEquals(View.GONE, activity.findViewById(R.id.splash).getVisibility());

        call("displayBanner", "{\"bottom\": true, \"animated\": false}");
        assertEquals(View.VISIBLE, ((ViewGroup) activity.findViewById(R.id.banner)).getChildAt(0).getVisibility());
    }

    @Test
    public void alertNeedsTitleAndMessage() throws Exception {
        // With no message, no dialog is shown at all, not one with an empty message.
        call("displayAlertReceiver", "{\"title\": \"Hi\"}");
        assertNull(dialog());

        call("displayAlertReceiver", "{\"title\": \"Hi\", \"message\": \"There\"}");
        assertEquals("Hi", title(dialog()));
        assertEquals("There", shadowOf(dialog()).getMessage());
    }

    @Test
    public void openUrlAndCrossPromotedApp() throws Exception {
        call("openUrlReceiver", "{\"url\": \"http://www.example.com\"}");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("http://www.example.com", started.getDataString());

        call("openAppUrlReceiver", "{\"category\": \"appConsigliata\", \"url\": \"http://app.example\", \"id\": \"com.example\"}");
        // The hit has action open, the category from the call and the app id as label, as
        // trackCrossPromotion builds it; the URL is then opened as well.
        assertEquals("hit {&ea=open, &ec=appConsigliata, &el=com.example, &t=event}", lastHit());
        assertEquals("http://app.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void checkInstalledApp() {
        // The app's own package is always installed; an unknown name makes getPackageInfo throw,
        // so the check returns false.
        assertTrue(proxy().checkInstalledApp(activity.getPackageName()));
        assertFalse(proxy().checkInstalledApp("com.example.missing"));
    }

    @Test
    public void backButtonAsksToQuitAndYesFinishes() throws Exception {
        // With no interstitial on screen, the back button opens the quit dialog, and its positive
        // button finishes the activity.
        call("backButtonReceiver", "{}");
        assertEquals("Quit?", title(dialog()));

        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenViewAndEventsAreTracked() throws Exception {
        call("setScreenViewName", "{\"name\": \"main\"}");
        // The screen name stays on the tracker, so the following event hits carry &cd=main too.
        assertEquals("hit {&cd=main, &t=screenview}", lastHit());

        call("trackEvent", "{\"category\": \"game\", \"action\": \"back\", \"label\": \"\"}");
        // An empty label is still sent as &el=, while a missing label leaves the field out.
        assertEquals("hit {&cd=main, &ea=back, &ec=game, &el=, &t=event}", lastHit());

        call("trackEvent", "{\"category\": \"game\", \"action\": \"back\"}");
        assertEquals("hit {&cd=main, &ea=back, &ec=game, &t=event}", lastHit());
    }

    @Test
    public void shareOpensAChooser() throws Exception {
        call("shareReceiver", "{\"message\": \"stai giocando\", \"title\": \"condividi\"}");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The chooser carries the title and wraps the ACTION_SEND intent whose text is the
        // message.
        assertEquals("condividi", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("stai giocando", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void appButtonsWaitForTheSplash() throws Exception {
        View buttons = activity.findViewById(R.id.app_buttons);
        call("showAppButtons", "{}");
        // While the splash is up the show request leaves the buttons hidden; once didInitReceiver
        // removes the splash the same call shows them.
        assertEquals(View.GONE, buttons.getVisibility());

        call("didInitReceiver", "{}");
        call("showAppButtons", "{}");
        assertEquals(View.VISIBLE, buttons.getVisibility());

        call("hideAppButtons", "{}");
        assertEquals(View.GONE, buttons.getVisibility());
    }

    @Test
    public void orientationChangeReachesTheEngine() throws Exception {
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The same activity gets the change instead of being recreated, and onConfigurationChanged
        // passes the new orientation on as an orientationChanged event.
        controller.configurationChange(landscape);

        assertSame(activity, controller.get());
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, sent("orientationChanged").getInt("orientation"));
    }

    @Test
    public void reviewPopupOnTheTwentiethCallThenYesOpensTheStore() throws Exception {
        // Calls 1 to 19 only count up; the 20th opens the first popup and resets
        // rb_feedbackCounter to 0.
        for (int i = 1; i < 20; i++) {
            call("increaseReviewCounterAndShow", "{\"canShow\": true}");
        }
        assertNull(dialog());
        assertEquals(19, settings().getInt("rb_feedbackCounter", 0));

        call("increaseReviewCounterAndShow", "{\"canShow\": true}");
        assertEquals(activity.getString(R.string.like_popup_title), title(dialog()));
        assertEquals(0, settings().getInt("rb_feedbackCounter", -1));

        // Yes on the first popup leads to the rating popup; yes there sets rb_popup_version_1 and
        // rb_review_leaved, moves rb_popupTimeStamp past the current time and opens the store page
        // of the app's package.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(activity.getString(R.string.review_popup_title_1), title(dialog()));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(settings().getBoolean("rb_popup_version_1", false));
        assertTrue(settings().getBoolean("rb_review_leaved", false));
        assertTrue(settings().getLong("rb_popupTimeStamp", 0) > System.currentTimeMillis());
        assertEquals("market://details?id=it.tinygames.uptap", shadowOf(activity).getNextStartedActivity().getDataString());

        // This version has had its popup.
        call("showReviewPopup", "{}");
        assertEquals(activity.getString(R.string.review_popup_title_1), title(dialog()));
    }

    @Test
    public void reviewNeverStopsEveryPopupAndFeedbackNeverOnlyThisVersion() throws Exception {
        call("showReviewPopup", "{}");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Yes on the first popup, then no on the rating popup, sets rb_never_show_popup, which
        // stops every later popup.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(settings().getBoolean("rb_never_show_popup", false));

        // Preferences are cleared so the second path starts from nothing.
        settings().edit().clear().commit();
        call("showReviewPopup", "{}");
        // No on the first popup leads to the feedback popup; no there marks only this popup
        // version, not the never flag.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(activity.getString(R.string.feedback_popup_title), title(dialog()));
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(settings().getBoolean("rb_popup_version_1", false));
        assertFalse(settings().getBoolean("rb_never_show_popup", false));
    }
}
