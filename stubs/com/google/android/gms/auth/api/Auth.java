/*
 * Local stand-in for Google Play services' Auth (com.google.android.gms.auth.api):
 * Auth.GoogleSignInApi reads the answer SignInActivity put in its result Intent. A missing
 * Intent (the screen was left without an answer) counts as a failed sign-in.
 */
package com.google.android.gms.auth.api;

import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.auth.api.signin.SignInActivity;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final SignInApi GoogleSignInApi = new SignInApi();

    private Auth() {
    }

    public static final class SignInApi {
        private SignInApi() {
        }

        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            String email = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ACCOUNT);
            if (email == null) {
                String error = data == null ? null : data.getStringExtra(SignInActivity.EXTRA_ERROR);
                return new GoogleSignInResult(null, new Status(Status.FAILED, error));
            }
            return new GoogleSignInResult(new GoogleSignInAccount(email), new Status(Status.SUCCESS, null));
        }
    }
}
