/*
 * Local stand-in for Play Games' AchievementsClient (com.google.android.gms.games): unlock
 * remembers the achievement id for the account (SharedPreferences, first unlock time kept);
 * the achievements screen is AchievementsActivity. Without an account nothing is recorded and
 * the screen's Task fails.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class AchievementsClient {
    static final String PREFS = "gms_achievements";

    private final Activity activity;
    private final GoogleSignInAccount account;

    AchievementsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.account = account;
    }

    public void unlock(String id) {
        if (account == null) {
            Log.w("AchievementsClient", "Not signed in, " + id + " not unlocked");
            return;
        }
        SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String key = account.getEmail() + "/" + id;
        if (!prefs.contains(key)) {
            prefs.edit().putLong(key, System.currentTimeMillis()).commit();
        }
    }

    public Task<Intent> getAchievementsIntent() {
        if (account == null) {
            return new Task<>(null, new IllegalStateException("Not signed in"));
        }
        return new Task<>(new Intent(activity, AchievementsActivity.class)
                .putExtra(AchievementsActivity.EXTRA_ACCOUNT, account.getEmail()), null);
    }
}
