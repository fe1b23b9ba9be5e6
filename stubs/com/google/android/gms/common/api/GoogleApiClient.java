/*
 * Local stand-in for Google Play services' GoogleApiClient (com.google.android.gms.common.api).
 * connect() succeeds when an account is signed in on this device (see GoogleSignIn) and calls
 * onConnected; otherwise it calls onConnectionFailed with the sign-in screen as resolution.
 * The local services offer every API and scope, so addApi/addScope only keep the builder chain.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {
    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static class Builder {
        private final Context context;
        private final List<ConnectionCallbacks> callbacks = new ArrayList<>();
        private final List<OnConnectionFailedListener> failedListeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            this.callbacks.add(callbacks);
            return this;
        }

        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            failedListeners.add(listener);
            return this;
        }

        public Builder addApi(Api api) {
            return this;
        }

        public Builder addScope(Scope scope) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient(this);
        }
    }

    private final Context context;
    private final List<ConnectionCallbacks> callbacks;
    private final List<OnConnectionFailedListener> failedListeners;
    private volatile boolean connected;

    private GoogleApiClient(Builder builder) {
        context = builder.context;
        callbacks = builder.callbacks;
        failedListeners = builder.failedListeners;
    }

    /**
     * Each call posts again and calls every callback or failed listener again, even while already
     * connected, unlike the real client, whose connect() does nothing when it is already connected
     * or connecting.
     */
    public void connect() {
        new Handler(Looper.getMainLooper()).post(() -> {
            connected = GoogleSignIn.getLastSignedInAccount(context) != null;
            if (connected) {
                for (ConnectionCallbacks c : callbacks) {
                    c.onConnected(null);
                }
            } else {
                // The resolution here is a plain Intent for the caller to start, whereas the real
                // ConnectionResult carries a PendingIntent that is started through
                // startResolutionForResult.
                ConnectionResult result = new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED,
                        new Intent(context, SignInActivity.class));
                for (OnConnectionFailedListener l : failedListeners) {
                    l.onConnectionFailed(result);
                }
            }
        });
    }

    public void disconnect() {
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    public Context getContext() {
        return context;
    }
}
