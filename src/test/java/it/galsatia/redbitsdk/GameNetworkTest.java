/*
 * Checks the game-network receivers against the in-memory Play Games stub: sign-in, reading the
 * player's score before and after a submit, the friends' list and the leaderboard screen. Each
 * step goes through call() and then inspects the last reply sent to the engine under the expected
 * name.
 */
package it.galsatia.redbitsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.google.android.gms.games.GamesClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

public class GameNetworkTest extends EngineTestCase {

    /**
     * Receivers are given "leaderboard": 1, so replies are expected to name the entry at index 1
     * of the Android leaderboard ids.
     */
    private static final String BEST = RBAppConstants.kLeaderboardsIDAndroid[1];

    @Test
    public void loginSignsInOnce() throws Exception {
        call("loginGameNetworkReceiver", "{}");
        assertTrue(activity.isSignedIn());
        // The stub's signIn reports success synchronously, so the request flag is already cleared
        // when call() returns; a second login must not leave it set either.
        assertFalse(proxy().loginGameNetworkRequested);

        call("loginGameNetworkReceiver", "{}");
        assertFalse(proxy().loginGameNetworkRequested);
    }

    @Test
    public void myScoreIsMissingUntilSubmitted() throws Exception {
        call("loginGameNetworkReceiver", "{}");
        call("getMyScoreForLeaderboardReceiver", "{\"leaderboard\": 1}");
        JSONObject answer = sent(RedBitFWProxy.localPlayerScoreRetrieved);
        // With no submitted score the stub returns null, and the reply still carries the
        // leaderboard id, with status false.
        assertFalse(answer.getBoolean("status"));
        assertEquals(BEST, answer.getString("leaderboardId"));

        call("submitScoreReceiver", "{\"leaderboard\": 1, \"score\": 1234}");
        call("getMyScoreForLeaderboardReceiver", "{\"leaderboard\": 1}");
        answer = sent(RedBitFWProxy.localPlayerScoreRetrieved);
        assertTrue(answer.getBoolean("status"));
        assertEquals(1234, answer.getLong("score"));
    }

    @Test
    public void friendsScoresCarryNameFormattedScoreAndContext() throws Exception {
        call("loginGameNetworkReceiver", "{}");
        call("submitScoreReceiver", "{\"leaderboard\": 1, \"score\": 1234, \"context\": \"multiplayer\"}");
        proxy().retrieveFriendsScores();

        call("getFriendsScoreAndNamesReceiver", "{\"leaderboard\": 1, \"callback\": \"friends\"}");
        JSONObject answer = sent("friends");
        assertTrue(answer.getBoolean("status"));
        JSONObject entry = answer.getJSONArray("scores").getJSONObject(0);
        assertEquals("Player", entry.getString("name"));
        // getDisplayScore groups digits by the default locale, which gives "1,234" here.
        assertEquals("1,234", entry.getString("score"));
        // The context given at submit travels as the score tag and comes back under skinId.
        assertEquals("multiplayer", entry.getString("skinId"));
    }

    @Test
    public void openLeaderboardStartsItsScreen() throws Exception {
        call("openLeaderboardReceiver", "{\"leaderboard\": 1}");
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10001, started.requestCode);
        assertEquals(BEST, started.intent.getStringExtra(GamesClient.EXTRA_LEADERBOARD_ID));
    }
}
