// Stand-in for Google Play Games: no server. One local player, signed in on request; leaderboards
// kept in memory with the player's best score and its tag. While signed out it keeps no score.
package com.google.android.gms.games;

import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GamesClient {

    public static final String ACTION_VIEW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD";
    public static final String EXTRA_LEADERBOARD_ID = "leaderboardId";

    public interface OnSignInListener {
        void onSignInFinished(boolean success);
    }

    private static GamesClient mInstance;

    private boolean signedIn;
    private final Map<String, LeaderboardScore> bestScores = new HashMap<String, LeaderboardScore>();

    public static synchronized GamesClient getInstance() {
        if (mInstance == null) {
            mInstance = new GamesClient();
        }
        return mInstance;
    }

    public boolean isSignedIn() {
        return signedIn;
    }

    /**
     * Succeeds at once without the user; Play Games sign-in connects asynchronously and may show a
     * sign-in screen or fail.
     */
    public void signIn(OnSignInListener listener) {
        signedIn = true;
        listener.onSignInFinished(true);
    }

    public synchronized void submitScore(String leaderboardId, long score, String tag) {
        LeaderboardScore best = bestScores.get(leaderboardId);
        if (signedIn && (best == null || score > best.getRawScore())) {
            bestScores.put(leaderboardId, new LeaderboardScore("Player", score, tag));
        }
    }

    /** The player's score on that leaderboard, or null when there is none. */
    public synchronized LeaderboardScore loadCurrentPlayerScore(String leaderboardId) {
        return bestScores.get(leaderboardId);
    }

    /** The friends' scores: with one local player, only the player's own entry. */
    public synchronized List<LeaderboardScore> loadFriendsScores(String leaderboardId) {
        List<LeaderboardScore> friends = new ArrayList<LeaderboardScore>();
        if (bestScores.containsKey(leaderboardId)) {
            friends.add(bestScores.get(leaderboardId));
        }
        return friends;
    }

    public Intent getLeaderboardIntent(String leaderboardId) {
        return new Intent(ACTION_VIEW_LEADERBOARD).putExtra(EXTRA_LEADERBOARD_ID, leaderboardId);
    }
}
