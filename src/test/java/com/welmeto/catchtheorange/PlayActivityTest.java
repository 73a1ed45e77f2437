/*
 * Robolectric tests of the game, reached as a user would reach it. startMain builds MainActivity
 * and can sign in through its menu; open() clicks a button and builds the activity from the intent
 * it started. Time moves only through idleFor on the paused main looper, so ShowTime, the timeout
 * and the measured round time are all set by the test. catchAll waits for the cells to hide, then
 * waits the given delay, then touches each orange. Results are read from the level, score and rate
 * texts, the cell colours, the preferences and the in-memory Games leaderboards and achievements.
 */
package com.welmeto.catchtheorange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.games.Games;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayActivityTest {
    private ActivityController<MainActivity> main;
    private PlayActivity play;

    @After
    public void tearDown() {
        idle(0);
        main.pause().stop().destroy();
    }

    private static void idle(long millis) {
        // Advances the looper clock and runs every task that falls due; SystemClock moves with it,
        // so round times follow the idled millis.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(main.get());
    }

    private void startMain(boolean signIn) {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        if (signIn) {
            // Sign-in completes during the idle below, since connect reports through a posted
            // runnable.
            shadowOf(main.get()).clickMenuItem(R.id.action_signin);
        }
        idle(0);
    }

    /** Opens the screen that the main screen's button starts, as the device would. */
    private <T extends android.app.Activity> T open(Class<T> type, int button) {
        main.get().findViewById(button).performClick();
        // Only the intent is checked here; the activity is then built by hand from it, because
        // Robolectric does not launch started activities.
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        idle(0);
        return activity;
    }

    private void startPlay(boolean signIn) {
        startMain(signIn);
        play = open(PlayActivity.class, R.id.bPlay);
    }

    private ViewGroup grid() {
        return play.findViewById(R.id.gGrid);
    }

    private List<MyButton> cells(boolean orange) {
        List<MyButton> cells = new ArrayList<>();
        for (int i = 0; i < grid().getChildCount(); ++i) {
            MyButton cell = (MyButton) grid().getChildAt(i);
            if (cell.isOrange() == orange) {
                cells.add(cell);
            }
        }
        return cells;
    }

    private void touch(View cell, int action) {
        // One pixel inside the cell's top-left corner, in grid coordinates, which is what
        // PlayActivity's listener hit-tests against.
        grid().dispatchTouchEvent(MotionEvent.obtain(0, 0, action, cell.getLeft() + 1, cell.getTop() + 1, 0));
    }

    /** Waits out the moment to memorise, then, after the given time, catches every orange. */
    private void catchAll(long millis) {
        // 1500 is the showing time; the extra millis become the measured time, since the clock
        // starts when the cells hide.
        idle(1500 + millis);
        for (MyButton cell : cells(true)) {
            touch(cell, MotionEvent.ACTION_DOWN);
        }
    }

    private String text(int id) {
        return ((TextView) play.findViewById(id)).getText().toString();
    }

    private int color(View cell) {
        return ((ColorDrawable) cell.getBackground()).getColor();
    }

    @Test
    public void roundRatesScoresAndStartsNextLevel() {
        startPlay(false);
        assertEquals("Level 1", text(R.id.tLevel));
        // Level 1 has 3 oranges; caught at 0 ms they rate Perfect, 3 × 3 = 9 points.
        assertEquals(3, cells(true).size());
        catchAll(0);
        assertEquals("Perfect", text(R.id.tRate));
        assertEquals(StaticUtils.ColorPerfect, ((TextView) play.findViewById(R.id.tRate)).getCurrentTextColor());
        assertEquals("Score 9", text(R.id.tScore));
        assertEquals("Level 2", text(R.id.tLevel));
        assertEquals(4, cells(true).size());
    }

    @Test
    public void wrongTouchOrTimeoutEndsGameKeepsBestAndPublishes() {
        startPlay(true);
        // A Perfect first round scores 9, then the second round's cells are allowed to hide before
        // the wrong touch.
        catchAll(0);
        idle(1500);
        MyButton wrong = cells(false).get(0);
        touch(wrong, MotionEvent.ACTION_DOWN);
        int red = play.getResources().getColor(android.R.color.holo_red_dark);
        // The wrongly touched cell shows red, the oranges show orange, and it is the only red
        // cell.
        assertEquals(red, color(wrong));
        assertEquals(play.getResources().getColor(android.R.color.holo_orange_dark), color(cells(true).get(0)));
        assertEquals(1, cells(false).stream().filter(cell -> color(cell) == red).count());
        assertEquals(9, prefs().getInt(StaticUtils.SettingBest, 0));
        assertEquals(9L, (long) Games.Leaderboards.best.get(play.getString(R.string.leaderboard_id)));

        play.findViewById(R.id.bRestart).performClick();
        assertEquals(View.GONE, play.findViewById(R.id.bRestart).getVisibility());
        assertEquals("Score 0", text(R.id.tScore));
        // After the restart, level 1 allows 3 × 1000 ms after the 1500 ms showing, so this idles
        // exactly up to the timeout.
        idle(1500 + 3000);
        assertEquals("Timeout", text(R.id.tRate));
        assertEquals(StaticUtils.ColorTimeout, ((TextView) play.findViewById(R.id.tRate)).getCurrentTextColor());
        assertEquals(View.VISIBLE, play.findViewById(R.id.bRestart).getVisibility());
        // The timed-out game scored 0, so the best stays 9.
        assertEquals(9, prefs().getInt(StaticUtils.SettingBest, 0));
    }

    @Test
    public void achievementsUnlockWhenSignedIn() {
        Games.Achievements.unlocked.clear();
        startMain(true);
        // Seven days counted with the last play a day ago, so opening Play unlocks
        // sAchivementWeek.
        prefs().edit().putInt(StaticUtils.KeyPlayCount, 7)
                .putLong(StaticUtils.KeyLastPlay, System.currentTimeMillis() - StaticUtils.DayLong).apply();
        play = open(PlayActivity.class, R.id.bPlay);
        assertTrue(Games.Achievements.unlocked.remove(play.getString(R.string.sAchivementWeek)));
        for (int level = 2; level <= 9; ++level) {
            // The loop variable is the level reached after each catch. The first round is caught
            // 1000 ms late, 333 ms per orange, so it is not Perfect; sAchivementAttentive first
            // appears after the Perfect round that reaches level 3. The level achievements follow
            // levels 3, 6 and 9.
            catchAll(level == 2 ? 1000 : 0);
            assertEquals(level >= 3, Games.Achievements.unlocked.contains(play.getString(R.string.sAchivementNewcomer)));
            assertEquals(level >= 6, Games.Achievements.unlocked.contains(play.getString(R.string.sAchivementOldhand)));
            assertEquals(level >= 9, Games.Achievements.unlocked.contains(play.getString(R.string.sAchivementGenius)));
            assertEquals(level >= 3, Games.Achievements.unlocked.contains(play.getString(R.string.sAchivementAttentive)));
        }
    }

    @Test
    public void achievementsNeedSignIn() {
        Games.Achievements.unlocked.clear();
        startPlay(false);
        // Two Perfect rounds reaching level 3, which would unlock achievements if signed in.
        for (int level = 2; level <= 3; ++level) {
            catchAll(0);
        }
        assertTrue(Games.Achievements.unlocked.isEmpty());
    }

    @Test
    public void cellsTakeOneTouchOnlyWhileHiddenAndFingerMaySlide() {
        startPlay(false);
        List<MyButton> oranges = cells(true);
        // Touches while the cells still show, right or wrong, are ignored and do not end the game.
        touch(cells(false).get(0), MotionEvent.ACTION_DOWN);
        touch(oranges.get(0), MotionEvent.ACTION_DOWN);
        idle(1500);
        assertEquals(View.GONE, play.findViewById(R.id.bRestart).getVisibility());
        // DOWN and then MOVE on the same orange counts it once; sliding on to the other two
        // catches them, and only the third finishes the round.
        touch(oranges.get(0), MotionEvent.ACTION_DOWN);
        touch(oranges.get(0), MotionEvent.ACTION_MOVE);
        touch(oranges.get(1), MotionEvent.ACTION_MOVE);
        assertEquals("Level 1", text(R.id.tLevel));
        touch(oranges.get(2), MotionEvent.ACTION_MOVE);
        assertEquals("Level 2", text(R.id.tLevel));
    }

    @Test
    public void slowerRoundsRateLowerAndScoreLess() {
        startPlay(false);
        // 3 oranges at 1000 ms is 333 per orange: Great, 2 × 3 = 6. Next, 4 oranges at 2800 ms is
        // 700 per orange: Good, 6 + 4 = 10, still inside the 4000 ms limit.
        catchAll(1000);
        assertEquals("Great", text(R.id.tRate));
        assertEquals("Score 6", text(R.id.tScore));
        catchAll(2800);
        assertEquals("Good", text(R.id.tRate));
        assertEquals("Score 10", text(R.id.tScore));
    }

    @Test
    public void everyFifthRestartTriesAnAd() {
        startPlay(false);
        for (int restart = 1; restart <= 5; ++restart) {
            // Zeroing the ad time makes any ad attempt show up as a new future value; only the
            // fifth restart changes it.
            prefs().edit().putLong(StaticUtils.KeyMainAds, 0).apply();
            idle(1500);
            // A wrong touch after the cells hide ends each game before the restart.
            touch(cells(false).get(0), MotionEvent.ACTION_DOWN);
            play.findViewById(R.id.bRestart).performClick();
            assertEquals(restart == 5, prefs().getLong(StaticUtils.KeyMainAds, 0) > 0);
        }
    }

    @Test
    public void playCountCountsOnlyConsecutiveDays() {
        startMain(false);
        long now = System.currentTimeMillis();
        // Each case is {hours since last play, stored count, expected count}: no last play gives
        // 1, 20 h keeps 4, 30 h raises it to 5, 50 h resets it to 1.
        long[][] cases = {{0, 0, 1}, {20, 4, 4}, {30, 4, 5}, {50, 4, 1}};
        for (long[] c : cases) {
            prefs().edit().putInt(StaticUtils.KeyPlayCount, (int) c[1]).apply();
            // The first case leaves KeyLastPlay unset, as before any play.
            if (c[0] > 0) {
                prefs().edit().putLong(StaticUtils.KeyLastPlay, now - c[0] * 3600000L).apply();
            }
            StaticUtils.CheckPlayCount(main.get());
            assertEquals(c[2], prefs().getInt(StaticUtils.KeyPlayCount, 0));
        }
    }

    @Test
    public void recordScreenShowsBestRecord() {
        startMain(false);
        assertEquals("Best record\n0", ((TextView) open(RecordActivity.class, R.id.bRecord).findViewById(R.id.tRecord)).getText().toString());
        play = open(PlayActivity.class, R.id.bPlay);
        catchAll(0);
        // Waits out the 1500 ms showing and the 4000 ms limit for level 2's 4 oranges, so the game
        // ends by timeout and saves 9.
        idle(1500 + 4000);
        assertEquals("Best record\n9", ((TextView) open(RecordActivity.class, R.id.bRecord).findViewById(R.id.tRecord)).getText().toString());
    }
}
