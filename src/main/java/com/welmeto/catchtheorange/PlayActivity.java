/*
 * Runs the memory game. StartRound fills the grid with 16 newly made MyButtons, a shuffled mix of
 * oranges and white or black cells, and shows them for ShowTime. After that, mHide hides them,
 * stamps mStartTime and arms mTimeout. Touches on the grid reach the cells through PassTouch, and
 * MyButton reports back through onRight and onError, the listener registered in onCreate. The last
 * catch cancels the timeout, rates the average time per orange, adds to the score and starts the
 * next level. A wrong touch or the timeout goes to GameOver, which clears every pending callback
 * and shows the restart button.
 */
package com.welmeto.catchtheorange;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The game: each round shows a grid of MyButtons for a moment, hides them, and the player catches
 * every orange before the time runs out. One wrong touch or a timeout ends the game.
 */
public class PlayActivity extends AppCompatActivity implements MyButton.onMyClickListener {

    /**
     * Colour dealt to each cell by StartRound; a round ends only when every Orange cell is caught.
     */
    public enum ColorSet {
        Orange, White, Black
    }

    /**
     * Size of the grid and also the cap on oranges, so from level 14 on every cell is orange (14 +
     * 2 = 16).
     */
    private static final int Cells = 16;
    /**
     * Milliseconds the colours stay visible before mHide runs.
     */
    private static final long ShowTime = 1500;

    /**
     * Per orange: the time limit, and the times under which a round rates Perfect or Great.
     */
    private static final long TimePerOrange = 1000;
    /**
     * Compared with the average per orange, not the total: with 3 oranges, a round under 900 ms is
     * Perfect.
     */
    private static final long PerfectPerOrange = 300;
    private static final long GreatPerOrange = 600;

    /**
     * Main-thread handler for both mHide and mTimeout, so a single
     * removeCallbacksAndMessages(null) cancels them together.
     */
    private final Handler mHandler = new Handler();
    private final Random mRandom = new Random();
    /**
     * The current round's cells in grid order; the touch listener and GameOver walk it, and
     * StartRound replaces it.
     */
    private final List<MyButton> mButtons = new ArrayList<>();

    private GridLayout mGrid;
    private TextView mTextLevel;
    private TextView mTextScore;
    private TextView mTextRate;
    private Button mButtonRestart;

    private int mLevel;
    private int mScore;
    private int mOranges;
    /**
     * Oranges still to catch; onRight finishes the round when this reaches 0.
     */
    private int mLeft;
    /**
     * Set when the cells hide, so the rated time leaves out ShowTime; uptimeMillis is the clock
     * the handler's delays use.
     */
    private long mStartTime;
    /**
     * NewGame never resets this, so ad attempts count restarts over the whole life of the
     * activity.
     */
    private int mRestartCount = 0;

    /**
     * Hides all cells, starts the clock and allows TimePerOrange per orange, e.g. 3000 ms for 3
     * oranges.
     */
    private final Runnable mHide = new Runnable() {
        @Override
        public void run() {
            for (MyButton button : mButtons) {
                button.setShow(false);
            }
            mStartTime = SystemClock.uptimeMillis();
            mHandler.postDelayed(mTimeout, TimePerOrange * mOranges);
        }
    };

    private final Runnable mTimeout = new Runnable() {
        @Override
        public void run() {
            ShowRate(R.string.sTimeout, StaticUtils.ColorTimeout);
            GameOver();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play);
        StaticUtils.CheckPlayCount(this);
        StaticUtils.PreInit(this);
        // Static registration: catches and wrong touches from MyButton arrive in onRight and
        // onError of this activity.
        MyButton.setListener(this);

        mTextLevel = findViewById(R.id.tLevel);
        mTextScore = findViewById(R.id.tScore);
        mTextRate = findViewById(R.id.tRate);
        mGrid = findViewById(R.id.gGrid);
        // MyButton is not clickable: the grid finds the button under the finger, so a finger may slide.
        mGrid.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE) {
                    for (MyButton button : mButtons) {
                        // Half-open bounds, so a point on a shared edge hits one cell only; getX
                        // and getY are relative to the grid, the same frame as the children's
                        // getLeft and getTop.
                        if (event.getX() >= button.getLeft() && event.getX() < button.getRight()
                                && event.getY() >= button.getTop() && event.getY() < button.getBottom()) {
                            button.PassTouch();
                            break;
                        }
                    }
                }
                // Consuming every event, DOWN included, keeps the MOVE events coming, which a
                // sliding finger needs.
                return true;
            }
        });

        mButtonRestart = findViewById(R.id.bRestart);
        mButtonRestart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRestartClicked();
            }
        });
        NewGame();
    }

    @Override
    protected void onDestroy() {
        // Drops a pending mHide or mTimeout so neither runs after the activity is gone.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void onRestartClicked() {
        ++mRestartCount;
        // Only every SetAdRestartInterval-th restart tries an ad; with an interval of 5 that is
        // restarts 5, 10, 15 and so on.
        if (mRestartCount % StaticUtils.SetAdRestartInterval == 0) {
            StaticUtils.TryShowAd(this);
        }
        NewGame();
    }

    private void NewGame() {
        mLevel = 1;
        mScore = 0;
        mTextRate.setText("");
        mButtonRestart.setVisibility(View.GONE);
        StartRound();
    }

    /**
     * A MyButton reports at most one touch and is never reset, so each round has fresh ones.
     */
    private void StartRound() {
        mTextLevel.setText(StaticUtils.textLevel + " " + mLevel);
        mTextScore.setText(StaticUtils.textScore + " " + mScore);
        // Level 1 has 3 oranges and each level adds one, up to Cells.
        mOranges = Math.min(mLevel + 2, Cells);
        mLeft = mOranges;

        // The first mOranges entries are oranges and the rest a coin flip between White and Black;
        // the shuffle then spreads them over the grid.
        List<ColorSet> colors = new ArrayList<>();
        for (int i = 0; i < Cells; ++i) {
            colors.add(i < mOranges ? ColorSet.Orange : (mRandom.nextBoolean() ? ColorSet.White : ColorSet.Black));
        }
        Collections.shuffle(colors, mRandom);

        // The list is cleared together with the views, or the touch listener would still hit last
        // round's cells.
        mGrid.removeAllViews();
        mButtons.clear();
        // 64 dp in pixels, e.g. 128 px at density 2.
        int size = (int) (64 * getResources().getDisplayMetrics().density);
        for (ColorSet color : colors) {
            MyButton button = new MyButton(this);
            button.setOrange(color);
            button.setShow(true);
            mGrid.addView(button, size, size);
            mButtons.add(button);
        }
        mHandler.postDelayed(mHide, ShowTime);
    }

    @Override
    public void onRight() {
        // Pre-decrement: with 3 oranges, the third catch brings mLeft to 0 and falls through to
        // the rating.
        if (--mLeft > 0) {
            return;
        }
        // Cancelled before the next round starts, or this round's timeout would fire during the
        // next one.
        mHandler.removeCallbacks(mTimeout);
        // Integer average per orange: 1000 ms over 3 oranges gives 333, which rates Great.
        long time = (SystemClock.uptimeMillis() - mStartTime) / mOranges;
        if (time < PerfectPerOrange) {
            ShowRate(R.string.sPerfect, StaticUtils.ColorPerfect);
            // Perfect pays 3 per orange, e.g. 9 points for the 3 oranges of level 1.
            mScore += 3 * mOranges;
            StaticUtils.TryUnlockHard(this);
        } else if (time < GreatPerOrange) {
            ShowRate(R.string.sGreat, StaticUtils.ColorGreat);
            mScore += 2 * mOranges;
        } else {
            ShowRate(R.string.sGood, StaticUtils.ColorGood);
            mScore += mOranges;
        }
        ++mLevel;
        // Called with the new level, after the increment.
        StaticUtils.TryUnlockLevel(mLevel, this);
        StartRound();
    }

    @Override
    public void onError() {
        GameOver();
    }

    private void ShowRate(int text, int color) {
        mTextRate.setText(text);
        mTextRate.setTextColor(color);
    }

    /**
     * Reveals every button, so wrong touches show red, and keeps the score when it beats the best
     * record.
     */
    private void GameOver() {
        // Removes mTimeout and any pending mHide so no callback runs on the finished round.
        mHandler.removeCallbacksAndMessages(null);
        for (MyButton button : mButtons) {
            button.setShow(true);
        }
        // The best is written only when it is beaten; an equal score writes nothing.
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(this);
        if (mScore > data.getInt(StaticUtils.SettingBest, 0)) {
            data.edit().putInt(StaticUtils.SettingBest, mScore).apply();
        }
        // Every finished game's score is handed to TryPublishScore, not only a new best.
        StaticUtils.TryPublishScore(getString(R.string.leaderboard_id), mScore);
        mButtonRestart.setVisibility(View.VISIBLE);
    }
}
