// Stand-in for Google Play services' GoogleApiClient: sign-in is not rebuilt here. connect() reports on the
// main looper, as the real one does: onConnected, or onConnectionFailed after failNextConnect.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

public class GoogleApiClient {
    private static ConnectionResult sNextFailure;

    private ConnectionCallbacks mCallbacks;
    private OnConnectionFailedListener mFailedListener;
    private boolean mConnecting;
    private boolean mConnected;

    /** For tests: the next connect() of any client fails with this result. */
    public static void failNextConnect(ConnectionResult result) {
        sNextFailure = result;
    }

    /**
     * No service is contacted here: success, or the failNextConnect result, arrives on the next
     * main-looper turn.
     */
    public void connect() {
        mConnecting = true;
        final ConnectionResult failure = sNextFailure;
        sNextFailure = null;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mConnecting) {
                    return;
                }
                mConnecting = false;
                mConnected = failure == null;
                if (mConnected) {
                    mCallbacks.onConnected(null);
                } else {
                    mFailedListener.onConnectionFailed(failure);
                }
            }
        });
    }

    public void disconnect() {
        mConnecting = false;
        mConnected = false;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isConnecting() {
        return mConnecting;
    }

    public interface ConnectionCallbacks {
        void onConnected(Bundle bundle);
        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final GoogleApiClient mClient = new GoogleApiClient();

        public Builder(Context context) {
        }

        /**
         * useDefaultAccount, addApi and addScope change nothing here; the real builder records
         * them for connect.
         */
        public Builder useDefaultAccount() {
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            mClient.mCallbacks = callbacks;
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            mClient.mFailedListener = listener;
            return this;
        }

        public Builder addApi(String api) {
            return this;
        }

        public Builder addScope(String scope) {
            return this;
        }

        public GoogleApiClient build() {
            return mClient;
        }
    }
}
