/*
 * Robolectric tests of the main screen, driven through its buttons, menu and feedback dialog.
 * GoogleApiClient and InterstitialAd report connections and ad loads through runnables posted to
 * the main looper, so every action is followed by idle() before the result is checked. Assertions
 * read the default SharedPreferences and the static sign-in state in StaticUtils. restart()
 * destroys and rebuilds the activity to check what survives a relaunch.
 */
package com.welmeto.catchtheorange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    private void start() {
        // setup() runs create, start, postCreate, resume and visible, so the views and the toolbar
        // menu exist.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        idle();
    }

    private void restart() {
        // The rebuilt activity shares the process statics and the preferences, so this checks what
        // persists across a relaunch.
        controller.pause().stop().destroy();
        start();
    }

    @After
    public void tearDown() {
        // Drains posted callbacks first so that none runs against a destroyed activity.
        idle();
        controller.pause().stop().destroy();
    }

    private static void idle() {
        // Runs every task due now on the paused main looper; tasks posted with a delay stay
        // queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    private IntentForResult nextForResult() {
        // Removes and returns the oldest intent started for a result, or null when none is left.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void startShowsScreenAndInitsStatics() {
        // Taken before start so the expected ad time can be bounded from both sides.
        long now = System.currentTimeMillis();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.welmeto.catchtheorange");
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        start();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(toolbar.getTitle(), activity.getSupportActionBar().getTitle());
        for (int id : new int[]{R.id.fab, R.id.bPlay, R.id.bRecord, R.id.bLeaderboard}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        assertEquals("Level", StaticUtils.textLevel);
        assertEquals("Score", StaticUtils.textScore);
        long adTime = prefs().getLong(StaticUtils.KeyMainAds, 0);
        // The first ad is due six hours after launch, between now + 6 h and the end of start() + 6
        // h.
        assertTrue(adTime >= now + 6 * 3600000L && adTime <= System.currentTimeMillis() + 6 * 3600000L);
        assertNotNull(StaticUtils.getClient());
        assertFalse(StaticUtils.isSignedIn());
    }

    @Test
    public void playAndRecordOpenTheirScreensAndShowAdOnlyInTime() {
        start();
        long adTime = prefs().getLong(StaticUtils.KeyMainAds, 0);
        click(R.id.bPlay);
        assertEquals(PlayActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        click(R.id.bRecord);
        assertEquals(RecordActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Opening Play or Record before the ad time leaves KeyMainAds unchanged.
        assertEquals(adTime, prefs().getLong(StaticUtils.KeyMainAds, 0));

        // Zero puts the ad time in the past, so the next Play click tries an ad and moves the time
        // into the future.
        prefs().edit().putLong(StaticUtils.KeyMainAds, 0).apply();
        click(R.id.bPlay);
        assertTrue(prefs().getLong(StaticUtils.KeyMainAds, 0) > System.currentTimeMillis());
    }

    @Test
    public void leaderboardSignsInFirstAndFailureShowsMessage() {
        start();
        // A failure that carries a resolution intent makes the leaderboard button start that
        // intent for RC_SIGN_IN.
        GoogleApiClient.failNextConnect(new ConnectionResult(4, new Intent("resolve")));
        click(R.id.bLeaderboard);
        IntentForResult resolution = nextForResult();
        assertEquals(StaticUtils.RC_SIGN_IN, resolution.requestCode);
        // A cancelled resolution shows the error toast and starts nothing else.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_CANCELED, null);
        assertEquals(activity.getString(R.string.signin_other_error), ShadowToast.getTextOfLatestToast());
        assertNull(nextForResult());

        // With no failure queued the connect succeeds and the leaderboard opens with request code
        // 5001; once signed in, a click opens it directly.
        click(R.id.bLeaderboard);
        assertTrue(StaticUtils.isSignedIn());
        assertEquals(5001, nextForResult().requestCode);
        click(R.id.bLeaderboard);
        assertEquals(5001, nextForResult().requestCode);
    }

    private void assertMenu(boolean signedIn) {
        // The toolbar menu is rebuilt only after an invalidate and a looper turn, so the
        // visibility of the sign-in items is read after both.
        activity.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(!signedIn, menu.findItem(R.id.action_signin).isVisible());
        assertEquals(signedIn, menu.findItem(R.id.action_signout).isVisible());
    }

    @Test
    public void menuSignsInRemembersAndSignsOut() {
        start();
        assertMenu(false);
        shadowOf(activity).clickMenuItem(R.id.action_signin);
        idle();
        assertMenu(true);

        // Sign-in survives destroying and rebuilding the activity, and so does sign-out after the
        // next restart.
        restart();
        assertTrue(StaticUtils.isSignedIn());
        shadowOf(activity).clickMenuItem(R.id.action_signout);
        assertMenu(false);
        restart();
        assertFalse(StaticUtils.isSignedIn());
    }

    private void feedback(int button) {
        shadowOf(activity).clickMenuItem(R.id.action_feedback);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void feedbackOpensStorePageOrWebPage() {
        start();
        feedback(DialogInterface.BUTTON_NEGATIVE);
        // The negative button only dismisses the dialog.
        assertNull(shadowOf(activity).getNextStartedActivity());
        feedback(DialogInterface.BUTTON_POSITIVE);
        assertEquals("market://details?id=com.welmeto.catchtheorange",
                shadowOf(activity).getNextStartedActivity().getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW,
                Uri.parse("http://play.google.com/store/apps/details?id=com.welmeto.catchtheorange"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With activity checking on, the market intent has no handler, so the activity falls back
        // to the web page, which the added browser resolves.
        shadowOf(activity.getApplication()).checkActivities(true);
        feedback(DialogInterface.BUTTON_POSITIVE);
        assertEquals(web.getData(), shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void adButtonShowsLoadedAdAndLoadsNext() {
        start();
        View ads = activity.findViewById(R.id.fab);
        long adTime = prefs().getLong(StaticUtils.KeyMainAds, 0);
        ads.performClick();
        // Showing an ad moves the ad time a day past its old value, not a day past now.
        assertEquals(adTime + StaticUtils.DayLong, prefs().getLong(StaticUtils.KeyMainAds, 0));
        // The button stays disabled until the next ad has loaded on a later looper turn.
        assertFalse(ads.isClickable());
        idle();
        assertTrue(ads.isClickable());
    }

    @Test
    public void failedSigninShowsErrorDialogOrResolves() {
        start();
        // A failure without a resolution shows an error dialog and starts no intent.
        GoogleApiClient.failNextConnect(new ConnectionResult(2, null));
        shadowOf(activity).clickMenuItem(R.id.action_signin);
        idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(nextForResult());

        GoogleApiClient.failNextConnect(new ConnectionResult(4, new Intent("resolve")));
        shadowOf(activity).clickMenuItem(R.id.action_signin);
        idle();
        IntentForResult resolution = nextForResult();
        assertEquals(StaticUtils.RC_SIGN_IN, resolution.requestCode);
        // RESULT_OK from the resolution leads to a successful sign-in once the looper runs.
        shadowOf(activity).receiveResult(resolution.intent, Activity.RESULT_OK, null);
        idle();
        assertTrue(StaticUtils.isSignedIn());
    }
}
