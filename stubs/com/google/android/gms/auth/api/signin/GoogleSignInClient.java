/*
 * Local stand-in for Google Play services' GoogleSignInClient
 * (com.google.android.gms.auth.api.signin): the sign-in screen is SignInActivity, and a silent
 * sign-in succeeds only when an account is already signed in.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.tasks.Task;

public class GoogleSignInClient {
    private final Activity activity;

    GoogleSignInClient(Activity activity) {
        this.activity = activity;
    }

    public Intent getSignInIntent() {
        return new Intent(activity, SignInActivity.class);
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(activity);
        if (account == null) {
            return new Task<>(null, new IllegalStateException("sign-in required"));
        }
        return new Task<>(account, null);
    }
}
