/*
 * Local stand-in for Google Play services' GoogleSignInAccount
 * (com.google.android.gms.auth.api.signin): the one account signed in on this device.
 */
package com.google.android.gms.auth.api.signin;

public final class GoogleSignInAccount {
    private final String email;

    public GoogleSignInAccount(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }
}
