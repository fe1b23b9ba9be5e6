/*
 * Local stand-in for Play Games' Snapshot (com.google.android.gms.games.snapshot): one saved
 * game, kept as files in the app's own storage, files/snapshots/<account>/<name>.data (bytes),
 * <name>.desc (description, absent until one is committed) and <name>.png (cover image).
 * Opening the same name again is allowed; commit writes what was staged.
 */
package com.google.android.gms.games.snapshot;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

public class Snapshot {
    private final File dir;
    private final String name;
    private final SnapshotContents contents;
    private SnapshotMetadata metadata;

    private Snapshot(File dir, String name) throws IOException {
        this.dir = dir;
        this.name = name;
        this.contents = new SnapshotContents(dataFile(dir, name));
        this.metadata = SnapshotMetadata.read(dir, name);
    }

    /** The folder that holds the saved games of one account. */
    public static File dirFor(Context context, String account) {
        return new File(new File(context.getFilesDir(), "snapshots"), account);
    }

    /** Opens the saved game name; a missing one is created empty when create is set, else fails. */
    public static Snapshot open(File dir, String name, boolean create) throws IOException {
        File data = dataFile(dir, name);
        if (!data.exists()) {
            if (!create) {
                throw new FileNotFoundException("No snapshot named " + name);
            }
            dir.mkdirs();
            write(data, new byte[0]);
        }
        return new Snapshot(dir, name);
    }

    /** Removes the saved game name and gives back its name. */
    public static String delete(File dir, String name) throws IOException {
        File data = dataFile(dir, name);
        if (!data.exists()) {
            throw new FileNotFoundException("No snapshot named " + name);
        }
        descFile(dir, name).delete();
        coverFile(dir, name).delete();
        if (!data.delete()) {
            throw new IOException("Cannot delete " + data);
        }
        return name;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    /** Writes the staged bytes and the set fields of change, then gives the new metadata. */
    public SnapshotMetadata commit(SnapshotMetadataChange change) throws IOException {
        File data = dataFile(dir, name);
        if (!data.exists()) {
            throw new FileNotFoundException("No snapshot named " + name);
        }
        byte[] bytes = contents.written();
        if (bytes != null) {
            write(data, bytes);
        }
        if (change.getDescription() != null) {
            write(descFile(dir, name), change.getDescription().getBytes(StandardCharsets.UTF_8));
        }
        if (change.getCoverImage() != null) {
            try (OutputStream out = new FileOutputStream(coverFile(dir, name))) {
                change.getCoverImage().compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        data.setLastModified(System.currentTimeMillis());
        metadata = SnapshotMetadata.read(dir, name);
        return metadata;
    }

    static File dataFile(File dir, String name) {
        return new File(dir, name + ".data");
    }

    static File descFile(File dir, String name) {
        return new File(dir, name + ".desc");
    }

    static File coverFile(File dir, String name) {
        return new File(dir, name + ".png");
    }

    static byte[] read(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        }
    }

    static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
