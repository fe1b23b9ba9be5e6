/*
 * Local stand-in for Google Play services' sign-in screen (the Activity behind
 * GoogleSignInClient.getSignInIntent). It signs in the first "com.google" account the
 * AccountManager holds and returns it; with no such account it returns RESULT_CANCELED and a
 * message. Needs an <activity> entry in the app's manifest.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SignInActivity extends Activity {
    public static final String EXTRA_ACCOUNT = "account";
    public static final String EXTRA_ERROR = "error";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        Intent result = new Intent();
        if (accounts.length > 0) {
            GoogleSignIn.setSignedInAccount(this, accounts[0].name);
            result.putExtra(EXTRA_ACCOUNT, accounts[0].name);
            setResult(RESULT_OK, result);
        } else {
            result.putExtra(EXTRA_ERROR, "No Google account on this device");
            setResult(RESULT_CANCELED, result);
        }
        finish();
    }
}
