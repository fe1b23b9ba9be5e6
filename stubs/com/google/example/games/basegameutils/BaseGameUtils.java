/*
 * Local stand-in for the Play Games samples' BaseGameUtils
 * (com.google.example.games.basegameutils): starts the screen that resolves a connection
 * failure (for sign-in, SignInActivity) for result, or shows the given error message.
 */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {
    private BaseGameUtils() {
    }

    public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client,
            ConnectionResult result, int requestCode, String fallbackErrorMessage) {
        if (result.getResolution() != null) {
            try {
                activity.startActivityForResult(result.getResolution(), requestCode);
                return true;
            } catch (ActivityNotFoundException e) {
                // no screen can resolve it: report the error below
            }
        }
        new AlertDialog.Builder(activity).setMessage(fallbackErrorMessage)
                .setNeutralButton(android.R.string.ok, null).show();
        return false;
    }
}
