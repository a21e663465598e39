/*
 * Base for the app's Robolectric tests: before each test it clears the static mInstance singletons
 * and builds RedBitActivity afresh. Tests then act as the native engine: they invoke a receiver
 * method by name with a JSON payload on a separate thread, then drain the main looper. They read
 * the app's replies from the log lines the bridge stub writes as "name {json}". sent and sentAll
 * parse those lines, and lastHit reads the tracker stub's log instead.
 */
package it.galsatia.redbitsdk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.android.vending.billing.BillingService;
import com.easyndk.classes.AndroidNDKHelper;
import com.google.android.gms.games.GamesClient;

import it.galsatia.redbitsdk.admob.RBAdMobManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the game's activity in a fresh process and plays the engine's side of the bridge.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class EngineTestCase {

    protected ActivityController<RedBitActivity> controller;
    protected RedBitActivity activity;

    @Before
    public void startApp() throws Exception {
        // Each test is a new process: the process-wide singletons start again.
        for (Class<?> c : new Class<?>[] {RedBitFWProxy.class, RBAdMobManager.class, RBUnityAdsManager.class,
                RBIABManager.class, RBPushManager.class, BillingService.class, GamesClient.class,
                LocalBroadcastManager.class}) {
            // getDeclaredField throws NoSuchFieldException, failing setup, for any listed class
            // without a field named mInstance; set(null, null) also needs that field to be static.
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            f.set(null, null);
        }
        // setup() drives the activity through create, start, postCreate, resume and visible, so
        // the activity is fully started before any test body runs.
        controller = Robolectric.buildActivity(RedBitActivity.class).setup();
        activity = controller.get();
    }

    protected RedBitFWProxy proxy() {
        return (RedBitFWProxy) RedBitFWProxy.getJniInstance();
    }

    /** The engine calls a receiver from its own thread; what that posts to the UI thread then runs. */
    protected void call(final String receiver, final String json) throws Exception {
        // An array lets the anonymous thread hand an exception back; a receiver that throws
        // arrives wrapped in InvocationTargetException from the reflective invoke.
        final Exception[] failure = new Exception[1];
        Thread engine = new Thread() {
            public void run() {
                try {
                    AndroidNDKHelper.CallFromEngine(receiver, new JSONObject(json));
                } catch (Exception e) {
                    failure[0] = e;
                }
            }
        };
        engine.start();
        // Joining before idle() means everything the receiver posted is already queued on the main
        // looper, and it makes failure[0] visible to this thread.
        engine.join();
        if (failure[0] != null) {
            throw failure[0];
        }
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Every message sent to the engine under that name, oldest first. */
    protected List<JSONObject> sentAll(String name) throws Exception {
        List<JSONObject> messages = new ArrayList<JSONObject>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AndroidNDKHelper.TAG)) {
            // The trailing space stops a name from matching a longer one; for "bought
            // {"status":false}" and the name "bought", the JSON starts at index 7.
            if (item.msg.startsWith(name + " ")) {
                messages.add(new JSONObject(item.msg.substring(name.length() + 1)));
            }
        }
        return messages;
    }

    /** The last message sent to the engine under that name, or null. */
    protected JSONObject sent(String name) throws Exception {
        List<JSONObject> messages = sentAll(name);
        return messages.isEmpty() ? null : messages.get(messages.size() - 1);
    }

    /** The last analytics hit, as the tracker logged it. */
    protected String lastHit() {
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        // The message keeps the stub's "hit " prefix, and its fields are in sorted key order.
        return hits.isEmpty() ? null : hits.get(hits.size() - 1).msg;
    }
}
