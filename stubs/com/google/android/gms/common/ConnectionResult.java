/*
 * Local stand-in for Google Play services' ConnectionResult (com.google.android.gms.common):
 * why GoogleApiClient.connect() failed, and the screen that can resolve it (or null).
 */
package com.google.android.gms.common;

import android.content.Intent;

public final class ConnectionResult {
    public static final int SIGN_IN_REQUIRED = 4;

    private final int errorCode;
    private final Intent resolution;

    public ConnectionResult(int errorCode, Intent resolution) {
        this.errorCode = errorCode;
        this.resolution = resolution;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Intent getResolution() {
        return resolution;
    }

    @Override
    public String toString() {
        return "ConnectionResult{errorCode=" + errorCode + ", resolution=" + resolution + "}";
    }
}
