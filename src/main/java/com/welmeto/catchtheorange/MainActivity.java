/*
 * The main menu screen: its buttons open the play or record screens or the games leaderboard, and
 * its menu handles sign-in, sign-out and a store feedback link, with the client, sign-in state and
 * ads held in StaticUtils. Sign-in is asynchronous. A tap that needs a connection sets a pending
 * flag (mClickLeaderboard or mClickSignin) and starts the client. onConnectionStatusChanged later
 * acts on that flag and clears it. The activity is the ad-status listener only between onResume
 * and onPause; it starts the client in onStart when auto sign-in is flagged and stops it in
 * onDestroy.
 */
package com.welmeto.catchtheorange;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

public class MainActivity extends AppCompatActivity implements StaticUtils.onMyAdStatusChangeListener {

    private Button mButtonRecord;
    private Button mButtonPlay;
    private Button mButtonLeaderboard;

    private FloatingActionButton bAds;

    /**
     * Set when the leaderboard is requested while signed out, so the leaderboard can open once a
     * connection result arrives.
     */
    private boolean mClickLeaderboard = false;
    /**
     * Set by Signin so that a failed connection after an explicit sign-in shows an error toast;
     * cleared by the next status change.
     */
    private boolean mClickSignin = false;

    /**
     * Request code for the leaderboard screen; onActivityResult forwards every request code to
     * StaticUtils without checking for this one.
     */
    private static final int RC_UNUSED = 5001;

    public static void showAlert(Activity activity, String message) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runs before any click listener is attached, so StaticUtils is set up before a tap can
        // reach it.
        StaticUtils.InitStatics(this);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        bAds = findViewById(R.id.fab);
        bAds.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAds();
            }
        });

        mButtonPlay = findViewById(R.id.bPlay);
        mButtonPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPlayClicked();
            }
        });

        mButtonRecord = findViewById(R.id.bRecord);
        mButtonRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onRecordClicked();
            }
        });

        mButtonLeaderboard = findViewById(R.id.bLeaderboard);
        mButtonLeaderboard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onLeaderboardClicked();
            }
        });
    }

    private void onPlayClicked() {
        // Gives StaticUtils a chance to show an ad before the next screen starts; the same happens
        // for record and leaderboard.
        TryAd();
        Intent intent = new Intent(this, PlayActivity.class);
        startActivity(intent);
    }

    private void onRecordClicked() {
        TryAd();
        Intent intent = new Intent(this, RecordActivity.class);
        startActivity(intent);
    }

    private void onLeaderboardClicked() {
        TryAd();
        // When signed in, the leaderboard opens at once; otherwise the request is remembered and
        // completed in onConnectionStatusChanged.
        if (StaticUtils.isSignedIn()) {
            startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(StaticUtils.getClient()), RC_UNUSED);
        } else {
            mClickLeaderboard = true;
            Signin();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuSignin = menu.findItem(R.id.action_signin);
        MenuItem menuSignout = menu.findItem(R.id.action_signout);
        if (StaticUtils.isSignedIn()) {
            menuSignin.setVisible(false);
            menuSignout.setVisible(true);
        } else {
            menuSignin.setVisible(true);
            menuSignout.setVisible(false);
        }
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    private void Signin() {
        // Passes true here, while onStart passes false for its automatic attempt; the flag makes a
        // failed result show a toast.
        StaticUtils.ClientStart(true);
        mClickSignin = true;
    }

    private void Signout() {
        StaticUtils.ClientSignout();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();
        switch (id) {
            case R.id.action_signin:
                Signin();
                break;
            case R.id.action_signout:
                Signout();
                break;
            case R.id.action_feedback:
                ShowFeedbackDialog();
                break;
            default:
                // Items not handled here go to the base class, whose answer is returned.
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    protected void onPause() {
        // Unregisters before pausing so ad-status callbacks stop reaching this activity while it
        // is in the background; onResume registers it again.
        StaticUtils.SetListener(null);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        StaticUtils.SetListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The client starts automatically only while StaticUtils keeps this flag set; otherwise
        // the user starts it from the menu or leaderboard.
        if (StaticUtils.mAutoStartSignInFlow) {
            StaticUtils.ClientStart(false);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        StaticUtils.Log("MainActivity onDestroy");
        // Stops the shared client when this screen is destroyed.
        StaticUtils.ClientStop();
    }

    private void ShowFeedbackDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.sFeedback));
        builder.setMessage(getResources().getString(R.string.sFeedbackMsg));
        builder.setNegativeButton(getResources().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }
        );
        builder.setPositiveButton(getResources().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        GoFeedbackPage();
                    }
                }
        );
        builder.show();
    }

    private void GoFeedbackPage() {
        String appPackageName = getPackageName();
        try {
            // Tries the store app's market URI first; if no activity can handle it, the same page
            // opens as a web URL.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
        }
    }

    private void onClickAds() {
        StaticUtils.ShowAd(this);
    }

    private void TryAd() {
        StaticUtils.TryShowAd(this);
    }

    @Override
    public void onAdStatusChanged(boolean isReady) {
        try {
            if (bAds != null) {
                bAds.setClickable(isReady);
            }
        } catch (Exception ex) {
            StaticUtils.Log(ex.toString());
        }
    }

    /**
     * Each pending flag is handled once and cleared, so later status changes do not repeat the
     * action. Example: a signed-out user taps Leaderboard, which sets mClickLeaderboard, and
     * Signin sets mClickSignin. On success the leaderboard opens. On failure both branches run and
     * the same error toast is shown twice.
     */
    public void onConnectionStatusChanged(boolean isConnected) {
        Log("onConnectionStatusChanged " + isConnected + ", leaderboard " + mClickLeaderboard);
        if (mClickLeaderboard == true) {
            if (isConnected == true) {
                startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(StaticUtils.getClient()), RC_UNUSED);
            } else {
                showAlert(this, getString(R.string.signin_other_error));
            }
            mClickLeaderboard = false;
        }
        if (mClickSignin == true) {
            if (isConnected == false) {
                showAlert(this, getString(R.string.signin_other_error));
            }
            mClickSignin = false;
        }
    }

    /**
     * Returns true only when a resolution activity was launched; its result comes back through
     * onActivityResult with requestCode. If sending that intent fails, it reconnects and returns
     * false. With no resolution, it shows the Play services error dialog, or a toast when no
     * dialog is available.
     */
    public boolean resolveConnectionFailure(GoogleApiClient client, ConnectionResult connectionResult, int requestCode) {
        boolean result = false;
        String errorMessage = getResources().getString(R.string.signin_other_error);
        if (connectionResult.hasResolution()) {
            try {
                connectionResult.startResolutionForResult(this, requestCode);
                result = true;
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent.  Attempt to connect to
                // get an updated ConnectionResult.
                client.connect();
            }
        } else {
            int errorCode = connectionResult.getErrorCode();
            Dialog dialog = GooglePlayServicesUtil.getErrorDialog(errorCode, this, requestCode);
            if (dialog != null) {
                dialog.show();
            } else {
                showAlert(this, errorMessage);
            }
        }
        return result;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every result, including a sign-in resolution, is forwarded with its codes so StaticUtils
        // can continue the connection.
        StaticUtils.ActivityResult(requestCode, resultCode);
    }

    private void Log(String msg) {
        StaticUtils.Log(msg);
    }
}
