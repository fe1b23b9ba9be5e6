/*
 * Local stand-in for Google Play services' GoogleSignIn (com.google.android.gms.auth.api.signin).
 * The signed-in account is kept in the app's SharedPreferences; SignInActivity sets it and
 * Games.signOut clears it. No account signed in gives null, as the real call does.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public final class GoogleSignIn {
    private static final String PREFS = "gms_sign_in";
    private static final String KEY_ACCOUNT = "account";

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        String email = prefs(context).getString(KEY_ACCOUNT, null);
        return email == null ? null : new GoogleSignInAccount(email);
    }

    /** Stand-in only: records the signed-in account, or signs out when email is null. */
    public static void setSignedInAccount(Context context, String email) {
        if (email == null) {
            prefs(context).edit().remove(KEY_ACCOUNT).commit();
        } else {
            prefs(context).edit().putString(KEY_ACCOUNT, email).commit();
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
