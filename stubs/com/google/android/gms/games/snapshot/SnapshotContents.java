/*
 * Local stand-in for Play Games' SnapshotContents (com.google.android.gms.games.snapshot):
 * the bytes of an open Snapshot. writeBytes stages new bytes (a null array throws) until
 * commitAndClose writes them; readFully gives the staged bytes, else the stored ones.
 */
package com.google.android.gms.games.snapshot;

import java.io.File;
import java.io.IOException;

public class SnapshotContents {
    private final File file;
    private byte[] written;

    SnapshotContents(File file) {
        this.file = file;
    }

    public byte[] readFully() throws IOException {
        if (written != null) {
            return written.clone();
        }
        return Snapshot.read(file);
    }

    public boolean writeBytes(byte[] content) {
        written = content.clone();
        return true;
    }

    byte[] written() {
        return written;
    }
}
