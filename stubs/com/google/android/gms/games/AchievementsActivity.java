/*
 * Local stand-in for Play Games' achievements screen (the Activity behind
 * AchievementsClient.getAchievementsIntent): lists the achievement ids the account unlocked,
 * with the time of unlocking. Needs a manifest <activity> entry.
 */
package com.google.android.gms.games;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AchievementsActivity extends ListActivity {
    static final String EXTRA_ACCOUNT = "account";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String prefix = getIntent().getStringExtra(EXTRA_ACCOUNT) + "/";
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, ?> e : getSharedPreferences(AchievementsClient.PREFS, Context.MODE_PRIVATE)
                .getAll().entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                rows.add(e.getKey().substring(prefix.length()) + "  " + new Date((Long) e.getValue()));
            }
        }
        Collections.sort(rows);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }
}
