// Stand-in for Google Play services' GoogleApiClient, as the Play Games calls take it.
// Google Play Games / Google Play services are not on this machine: this client only records
// what the Games stand-in was asked to do, so tests can read it.
package com.google.android.gms.common.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Concrete here; the Play services class is abstract and built with its Builder.
 */
public class GoogleApiClient {
    /** Achievement ids unlocked through this client, in first-unlock order. */
    public final Set<String> unlockedAchievements = new LinkedHashSet<>();
    /** Every score submitted through this client, by leaderboard id, in submission order. */
    public final Map<String, List<Long>> submittedScores = new LinkedHashMap<>();

    /** Records a submitted score. */
    public void recordScore(String leaderboardId, long score) {
        List<Long> scores = submittedScores.get(leaderboardId);
        if (scores == null) {
            scores = new ArrayList<>();
            submittedScores.put(leaderboardId, scores);
        }
        scores.add(score);
    }
}
