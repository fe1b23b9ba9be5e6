/*
 * Local stand-in for aFileChooser's FileUtils (com.ipaulpro.afilechooser.utils): turns the
 * file:// Uri FileChooserActivity returns back into a File (null for any other Uri).
 */
package com.ipaulpro.afilechooser.utils;

import android.net.Uri;

import java.io.File;

public final class FileUtils {
    private FileUtils() {
    }

    public static File getFile(Uri uri) {
        if (uri == null || !"file".equals(uri.getScheme()) || uri.getPath() == null) {
            return null;
        }
        return new File(uri.getPath());
    }
}
