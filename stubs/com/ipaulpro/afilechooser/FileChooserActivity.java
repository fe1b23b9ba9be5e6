/*
 * Local stand-in for aFileChooser's FileChooserActivity (com.ipaulpro.afilechooser): lists the
 * files of external storage (folders open in place, marked "/") and returns the tapped file's
 * file:// Uri as the result data. Back returns RESULT_CANCELED.
 */
package com.ipaulpro.afilechooser;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.Arrays;

public class FileChooserActivity extends ListActivity {
    private File[] files = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File dir) {
        File[] list = dir.listFiles();
        files = list == null ? new File[0] : list;
        Arrays.sort(files);
        String[] names = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            names[i] = files[i].getName() + (files[i].isDirectory() ? "/" : "");
        }
        setTitle(dir.getAbsolutePath());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = files[position];
        if (f.isDirectory()) {
            show(f);
        } else {
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(f)));
            finish();
        }
    }
}
