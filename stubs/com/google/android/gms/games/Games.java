// Stand-in for Google Play games services: leaderboards and achievements are kept in memory, so a run can
// read back what was submitted and unlocked.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Games {
    /**
     * A plain string here; the real Games.API is an Api object that addApi registers.
     */
    public static final String API = "Games.API";
    public static final String SCOPE_GAMES = "https://www.googleapis.com/auth/games";

    public static void signOut(GoogleApiClient client) {
        client.disconnect();
    }

    public static class Leaderboards {
        /** Each board's best submitted score. */
        public static final Map<String, Long> best = new HashMap<>();

        public static Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent("com.google.android.gms.games.SHOW_LEADERBOARDS");
        }

        public static void submitScore(GoogleApiClient client, String id, long score) {
            Long old = best.get(id);
            if (old == null || score > old) {
                best.put(id, score);
            }
        }
    }

    public static class Achievements {
        public static final Set<String> unlocked = new HashSet<>();

        public static void unlock(GoogleApiClient client, String id) {
            unlocked.add(id);
        }
    }
}
