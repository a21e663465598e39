// Stand-in for a Google Play Games leaderboard entry.
package com.google.android.gms.games;

import java.text.NumberFormat;

public class LeaderboardScore {

    private final String holderName;
    private final long rawScore;
    private final String tag;

    LeaderboardScore(String holderName, long rawScore, String tag) {
        this.holderName = holderName;
        this.rawScore = rawScore;
        this.tag = tag;
    }

    public String getScoreHolderDisplayName() {
        return holderName;
    }

    public long getRawScore() {
        return rawScore;
    }

    public String getDisplayScore() {
        // Uses the default-locale integer format; Play Games formats by the leaderboard's score
        // settings.
        return NumberFormat.getIntegerInstance().format(rawScore);
    }

    public String getScoreTag() {
        return tag;
    }
}
