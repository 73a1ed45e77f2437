/*
 * Static helpers shared by the game: interstitial ads gated by a timestamp in default
 * SharedPreferences, a play-day counter for an achievement, and a Google Play Games client for
 * sign-in, leaderboards and achievements. InitStatics or PreInit must run before the rest, since
 * they store the context the connection callbacks and ClientSignout write preferences with, and
 * they build the client. Ad load status and connection changes reach the UI through the one
 * listener set by SetListener. A connection status that arrives while no listener is set is held
 * and replayed when one is set. A successful sign-in is saved under KeyLogin, so later launches
 * try to connect on their own.
 */
package com.welmeto.catchtheorange;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.plus.Plus;

import java.util.Date;

public class StaticUtils {

    public static final boolean DEBUG = false;

    public static final int SetAdRestartInterval = 5;

    /**
     * Replaced by a fresh instance on every load, so a closed or stale ad is never shown again;
     * null until TryInitAds or a show attempt first loads one.
     */
    private static InterstitialAd mInterstitialAd;
    /**
     * Read from KeyLogin in InitStatics and PreInit; cleared on the first connection failure it
     * acts on, so an automatic resolution is offered at most once per init.
     */
    public static boolean mAutoStartSignInFlow = true;

    public static final int ColorTimeout = 0xFFCC0000;
    public static final int ColorGood = Color.GREEN;
    public static final int ColorGreat = 0xFFFF2222;
    public static final int ColorPerfect = Color.YELLOW;
    public static String textLevel;
    public static String textScore;


    public static final String KeyLastPlay = "keyLastPlay";
    public static final String KeyPlayCount = "keyPlayCount";
    /**
     * Stored value is an epoch-millisecond time; TryShowAd shows nothing until the current time
     * passes it.
     */
    public static final String KeyMainAds = "KeyAds";
    public static final String KeyLogin = "keyLogin";

    public static final String SettingBest = "BestRecord";

    /**
     * One day in milliseconds, 86,400,000.
     */
    public static final long DayLong = 1000L * 3600 * 24;

    /**
     * Last context handed to InitStatics or PreInit; the connection callback and ClientSignout use
     * it to write preferences.
     */
    private static Context mContext;

    static private onMyAdStatusChangeListener mAdsListener;

    private static GoogleApiClient mGoogleApiClient;
    /**
     * Stays true while a sign-in resolution is pending, so further failures are ignored until
     * ActivityResult clears it.
     */
    private static boolean mResolvingConnectionFailure = false;
    private static boolean mSignInClicked = false;

    /**
     * Pending connection status: when PushAdMsg runs with no listener, the value is kept in adMsg
     * and hasAdMsg marks it for SetListener to deliver once.
     */
    private static boolean hasAdMsg = false;
    private static boolean adMsg = false;

    /**
     * Request code passed to the listener for resolution; ActivityResult acts only on results
     * carrying this code.
     */
    public static final int RC_SIGN_IN = 9001;

    /**
     * The body is empty, so every Log call discards its message.
     */
    public static void Log(String msg) {
    }

    public static void InitStatics(Context context) {
        mContext = context;

        textLevel = context.getResources().getString(R.string.sLevel);
        textScore = context.getResources().getString(R.string.sScore);

        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        // On first run the ad gate is set six hours ahead, so no interstitial shows through
        // TryShowAd in the first six hours after install.
        if (!data.contains(KeyMainAds)) {
            SharedPreferences.Editor editor = data.edit();
            Date date = new Date();
            editor.putLong(KeyMainAds, date.getTime() + 6 * 3600L * 1000L);
            editor.apply();
        }



        mAutoStartSignInFlow = data.contains(KeyLogin) && data.getBoolean(KeyLogin, false);

        // 无论是否进入游戏，刷新一次广告
        TryInitAds(context);

        // A new client is built only when none exists or the old one is idle, so a live or
        // in-progress connection is kept; this method does not connect, ClientStart does.
        if ( mGoogleApiClient == null ||
                (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected())) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .useDefaultAccount()
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mOnConnectionFailedListener)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
        }
    }

    /**
     * Unlike InitStatics, this loads no ads and builds a client only when auto sign-in was saved,
     * then connects at once.
     */
    public static void PreInit(Context context) {
        mContext = context;
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        mAutoStartSignInFlow = data.contains(KeyLogin) && data.getBoolean(KeyLogin, false);
        if (mAutoStartSignInFlow && (mGoogleApiClient == null ||
                (!mGoogleApiClient.isConnecting() && !mGoogleApiClient.isConnected()))) {
            mGoogleApiClient = new GoogleApiClient.Builder(context)
                    .useDefaultAccount()
                    .addConnectionCallbacks(mConnectionCallbacks)
                    .addOnConnectionFailedListener(mOnConnectionFailedListener)
                    .addApi(Plus.API)
                    .addScope(Plus.SCOPE_PLUS_LOGIN)
                    .addApi(Games.API)
                    .addScope(Games.SCOPE_GAMES)
                    .build();
            DoClientStart();
        }
    }

    static public void CheckPlayCount(Context context)
    {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);

        // set play times to week achivement
        long time = new Date().getTime();
        int count = data.getInt(KeyPlayCount, 0);
        // Defaults to 0 when nothing is stored, so the first play starts the count at 1.
        long last = data.getLong(KeyLastPlay, 0L);

        // Counts a play only if it falls between 21 and 48 hours after the last counted one. With
        // last at hour 0, a play at hour 22 raises the count, one at hour 10 changes nothing, and
        // one at hour 50 resets the count to 1.
        if (last + 2 * DayLong > time && time > last + DayLong - 3 * 3600 * 1000) {
            ++count;
            SharedPreferences.Editor editor = data.edit();
            editor.putInt(KeyPlayCount, count);
            editor.putLong(KeyLastPlay, time);
            editor.apply();
        } else if (time > last + 2 * DayLong) {
            SharedPreferences.Editor editor = data.edit();
            editor.putInt(KeyPlayCount, 1);
            editor.putLong(KeyLastPlay, time);
            editor.apply();
        }

        // The unlock is checked against the local count and needs at least eight and a connected
        // client.
        if (count > 7 && isSignedIn()) {
            Games.Achievements.unlock(getClient(),
                    context.getResources().getString(R.string.sAchivementWeek));
        }
    }

    /**
     * A missing gate reads as 0, which lets the ad show.
     */
    public static void TryShowAd(Context context) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        Date date = new Date();
        long time = data.getLong(KeyMainAds, 0L);
        if (date.getTime() > time) {
            ShowAd(context);
        }
    }

    public static void ShowAd(Context context) {
        showInterstitial(context);
    }

    /**
     * Setting a listener delivers any held connection status once and clears the pending flag.
     */
    public static synchronized void SetListener(onMyAdStatusChangeListener listener) {
        mAdsListener = listener;
        Log("setlistener " + listener);
        if (mAdsListener != null && hasAdMsg) {
            hasAdMsg = false;
            mAdsListener.onConnectionStatusChanged(adMsg);
        }
    }

    private static void TryInitAds(Context context) {
        loadNewInterstitial(context);
    }

    /**
     * When no ad is ready this call shows nothing and only starts a new load.
     */
    private static void showInterstitial(Context context) {
        // Show the ad if it's ready. Otherwise load a new one.
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        } else {
            loadNewInterstitial(context);
        }
    }

    /**
     * Expects mInterstitialAd to be set by the caller; the listener hears false here, meaning a
     * load is in progress.
     */
    private static void loadInterstitial() {
        if (mAdsListener != null) { mAdsListener.onAdStatusChanged(false); }
        AdRequest adRequest = new AdRequest.Builder()
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    private static void loadNewInterstitial(final Context context) {
        // Create a fresh interstitial and start loading it.
        mInterstitialAd = newInterstitialAd(context);
        loadInterstitial();
    }

    /**
     * The listener hears true on both a load and a failed load, so true means the load has
     * finished, not that an ad is ready. Closing an ad starts the next load, and opening one
     * pushes the gate forward.
     */
    private static InterstitialAd newInterstitialAd(final Context context) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(context.getResources().getString(R.string.interstitial_ad_unit_id));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                if (mAdsListener != null) { mAdsListener.onAdStatusChanged(true); }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                if (mAdsListener != null) { mAdsListener.onAdStatusChanged(true); }
            }

            @Override
            public void onAdClosed() {
                loadNewInterstitial(context);
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                onAdOpen(context);
            }
        });
        return interstitialAd;
    }

    /**
     * Moves the gate one day past the later of now and the stored gate. Example: the gate is at
     * install plus 6h, and an ad opened through ShowAd at install plus 1h sets it to install plus
     * 30h.
     */
    private static void onAdOpen(Context context) {
        SharedPreferences data = PreferenceManager.getDefaultSharedPreferences(context);
        Date date = new Date();
        long time = data.getLong(KeyMainAds, 0L);
        SharedPreferences.Editor editor = data.edit();
        if (date.getTime() > time) {
            editor.putLong(KeyMainAds, date.getTime() + DayLong);
        } else {
            editor.putLong(KeyMainAds, time + DayLong);
        }

        editor.apply();
    }

    /**
     * A successful connection re-enables auto sign-in for later launches and reports connected to
     * the UI.
     */
    static private GoogleApiClient.ConnectionCallbacks mConnectionCallbacks = new GoogleApiClient.ConnectionCallbacks() {
        @Override
        public void onConnected(Bundle bundle) {
            Log("onConnected");
            SaveAutoSigninState(mContext, true);
            PushAdMsg(true);
        }

        @Override
        public void onConnectionSuspended(int i) {
            Log("onConnectionSuspended");
        }
    };

    static private GoogleApiClient.OnConnectionFailedListener mOnConnectionFailedListener = new GoogleApiClient.OnConnectionFailedListener() {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            Log("onConnectionFailed error code " + connectionResult.getErrorCode());
            if (mResolvingConnectionFailure) {
                Log("onConnectionFailed and resolving..., return");
                return;
            }

            // Acts only after a click or on auto-start, and clears both flags first, so a repeated
            // failure does not start another resolution.
            if (mSignInClicked || mAutoStartSignInFlow) {
                mAutoStartSignInFlow = false;
                mSignInClicked = false;
                mResolvingConnectionFailure = true;

                if (mAdsListener != null) {
                    // The listener returns whether it started a resolution; if it did not, the
                    // flag is cleared so later failures are handled again.
                    if (!mAdsListener.resolveConnectionFailure(mGoogleApiClient, connectionResult, RC_SIGN_IN)) {
                        mResolvingConnectionFailure = false;
                    }
                } else {
                    mResolvingConnectionFailure = false;
                }
            }
        }
    };

    public static boolean isSignedIn() {
        return (mGoogleApiClient != null && mGoogleApiClient.isConnected());
    }

    /**
     * A click always tries to connect and marks the attempt as user-driven; otherwise a connection
     * is tried only when auto sign-in is on.
     */
    public static void ClientStart(boolean click) {
        if (click) {
            Log("Click and DoClientStart");
            mSignInClicked = true;
            DoClientStart();
        } else if (mAutoStartSignInFlow) {
            Log("AutoStart and DoClientStart");
            DoClientStart();
        }
    }

    /**
     * Connects only an idle client, so repeated starts while connecting or connected do nothing.
     */
    private static void DoClientStart() {
        if (mGoogleApiClient != null && !mGoogleApiClient.isConnected() && !mGoogleApiClient.isConnecting()) {
            mGoogleApiClient.connect();
            Log("DoClientStart");
        } else {
            Log("DoClientStart but status not match, !isConnected && !isConnecting. DO NOTHING");
        }
    }

    /**
     * The client is dropped after disconnecting, so InitStatics or PreInit must build a new one
     * before ClientStart can connect again.
     */
    public static void ClientStop() {
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
            Log("ClientStop");
        } else {
            Log("ClientStop but ! isConnected. DO NOTHING");
        }
    }

    /**
     * Turns off auto sign-in before anything else, so even with no live connection the next launch
     * will not connect on its own; the UI is always told disconnected.
     */
    public static void ClientSignout() {
        mSignInClicked = false;
        SaveAutoSigninState(mContext, false);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            Games.signOut(getClient());
            mGoogleApiClient.disconnect();
            mGoogleApiClient = null;
        }
        PushAdMsg(false);
    }

    public static void TryPublishScore(String id, long score) {
        if (isSignedIn()) {
            Games.Leaderboards.submitScore(getClient(), id, score);
        }
    }

    /**
     * The level is reduced by one first, so Newcomer needs level 3 or more, Old hand 6 or more and
     * Genius 9 or more; one call can unlock several.
     */
    public static void TryUnlockLevel(int level, Context context) {
        if (isSignedIn()) {
            --level;
            // set newcomer
            if (level > 1) {
                Games.Achievements.unlock(getClient(),
                        context.getResources().getString(R.string.sAchivementNewcomer));
            }

            // set old hand
            if (level > 4) {
                Games.Achievements.unlock(getClient(),
                        context.getResources().getString(R.string.sAchivementOldhand));
            }

            // set genius
            if (level > 7) {
                Games.Achievements.unlock(getClient(),
                        context.getResources().getString(R.string.sAchivementGenius));
            }
        }
    }

    public static void TryUnlockHard(Context context) {
        if (isSignedIn()) {
            Games.Achievements.unlock(getClient(),
                    context.getResources().getString(R.string.sAchivementAttentive));
        }
    }

    /**
     * Callbacks to the UI: ad load status, sign-in resolution for a failed connection, and
     * connection changes.
     */
    public interface onMyAdStatusChangeListener {
        void onAdStatusChanged(boolean loaded);
        boolean resolveConnectionFailure(GoogleApiClient client, ConnectionResult result, int requestCode);
        void onConnectionStatusChanged(boolean isConnected);
    }

    public static GoogleApiClient getClient() {
        return mGoogleApiClient;
    }

    private static void SaveAutoSigninState(Context context, boolean state) {
        Log("save auto signin state : " + state);
        SharedPreferences save = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = save.edit();
        editor.putBoolean(KeyLogin, state);
        editor.apply();
    }

    /**
     * result is the request code and status the activity result code; on success the client that
     * failed earlier connects again, otherwise the UI is told disconnected.
     */
    public static void ActivityResult(int result, int status) {

        Log("Activity Result, " + result + ", " + status);
        if (result == RC_SIGN_IN) {
            mSignInClicked = false;
            mResolvingConnectionFailure = false;
            if (status == Activity.RESULT_OK) {
                mGoogleApiClient.connect();
                Log("Activity Result OK, connect");
            } else {
                Log("Activity Result Not OK, no connect");
                PushAdMsg(false);
            }
        }
    }

    /**
     * With no listener set, only the latest status is kept, and it overwrites any earlier pending
     * one.
     */
    private static void PushAdMsg(boolean msg) {
        if (mAdsListener != null) {
            mAdsListener.onConnectionStatusChanged(msg);
            hasAdMsg = false;
        } else {
            hasAdMsg = true;
            adMsg = msg;
        }
    }
}
