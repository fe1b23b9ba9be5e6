/*
 * Local stand-in for Play Games' saved-game picker (the Activity behind getSelectSnapshotIntent).
 * It lists the saved games in one account's folder (see Snapshot), newest first, up to a limit;
 * a tap returns EXTRA_SNAPSHOT_METADATA, the last row (when adding is allowed) returns
 * EXTRA_SNAPSHOT_NEW, and a long press deletes (when allowed). Needs a manifest <activity> entry.
 */
package com.google.android.gms.games.snapshot;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SelectSnapshotActivity extends ListActivity {
    private static final String EXTRA_DIR = "dir";
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_ALLOW_ADD = "allowAdd";
    private static final String EXTRA_ALLOW_DELETE = "allowDelete";
    private static final String EXTRA_MAX = "max";

    private File dir;
    private boolean allowAdd;
    private int max;
    private final List<String> names = new ArrayList<>();

    public static Intent newIntent(Context context, File dir, String title, boolean allowAdd, boolean allowDelete, int max) {
        return new Intent(context, SelectSnapshotActivity.class)
                .putExtra(EXTRA_DIR, dir == null ? null : dir.getAbsolutePath())
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_ALLOW_ADD, allowAdd)
                .putExtra(EXTRA_ALLOW_DELETE, allowDelete)
                .putExtra(EXTRA_MAX, max);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String path = getIntent().getStringExtra(EXTRA_DIR);
        dir = path == null ? null : new File(path);
        allowAdd = getIntent().getBooleanExtra(EXTRA_ALLOW_ADD, false);
        max = getIntent().getIntExtra(EXTRA_MAX, Snapshots.DISPLAY_LIMIT_NONE);
        setTitle(getIntent().getStringExtra(EXTRA_TITLE));
        if (getIntent().getBooleanExtra(EXTRA_ALLOW_DELETE, false)) {
            getListView().setOnItemLongClickListener((parent, view, position, id) -> {
                if (position >= names.size()) {
                    return false;
                }
                try {
                    Snapshot.delete(dir, names.get(position));
                } catch (IOException e) {
                    Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                }
                refresh();
                return true;
            });
        }
        refresh();
    }

    private void refresh() {
        names.clear();
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            Arrays.sort(files, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
            for (File f : files) {
                String n = f.getName();
                if (n.endsWith(".data") && (max == Snapshots.DISPLAY_LIMIT_NONE || names.size() < max)) {
                    names.add(n.substring(0, n.length() - ".data".length()));
                }
            }
        }
        List<String> rows = new ArrayList<>(names);
        if (allowAdd) {
            rows.add("+");
        }
        // Rows show only each save's name, plus a "+" row when adding is allowed, whereas the Play
        // Games picker shows each saved game's cover image and description.
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Intent result = new Intent();
        if (position < names.size()) {
            try {
                result.putExtra(Snapshots.EXTRA_SNAPSHOT_METADATA, SnapshotMetadata.read(dir, names.get(position)));
            } catch (IOException e) {
                Toast.makeText(this, e.toString(), Toast.LENGTH_SHORT).show();
                return;
            }
        } else {
            result.putExtra(Snapshots.EXTRA_SNAPSHOT_NEW, true);
        }
        setResult(RESULT_OK, result);
        finish();
    }
}
