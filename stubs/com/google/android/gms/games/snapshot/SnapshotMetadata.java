/*
 * Local stand-in for Play Games' SnapshotMetadata (com.google.android.gms.games.snapshot):
 * what is stored about a saved game, read from its files (see Snapshot). Parcelable so it can
 * travel in an Intent. The app never sets a played time, so getPlayedTime gives -1 (unknown).
 */
package com.google.android.gms.games.snapshot;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class SnapshotMetadata implements Parcelable {
    private final String uniqueName;
    private final String description;
    private final long lastModified;
    private final String coverImageUrl;

    private SnapshotMetadata(String uniqueName, String description, long lastModified, String coverImageUrl) {
        this.uniqueName = uniqueName;
        this.description = description;
        this.lastModified = lastModified;
        this.coverImageUrl = coverImageUrl;
    }

    static SnapshotMetadata read(File dir, String name) throws IOException {
        File desc = Snapshot.descFile(dir, name);
        File cover = Snapshot.coverFile(dir, name);
        return new SnapshotMetadata(name,
                desc.exists() ? new String(Snapshot.read(desc), StandardCharsets.UTF_8) : null,
                Snapshot.dataFile(dir, name).lastModified(),
                cover.exists() ? Uri.fromFile(cover).toString() : null);
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public String getDescription() {
        return description;
    }

    public long getLastModifiedTimestamp() {
        return lastModified;
    }

    public long getPlayedTime() {
        return -1;
    }

    public String getCoverImageUrl() {
        return coverImageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uniqueName);
        out.writeString(description);
        out.writeLong(lastModified);
        out.writeString(coverImageUrl);
    }

    public static final Creator<SnapshotMetadata> CREATOR = new Creator<SnapshotMetadata>() {
        @Override
        public SnapshotMetadata createFromParcel(Parcel in) {
            return new SnapshotMetadata(in.readString(), in.readString(), in.readLong(), in.readString());
        }

        @Override
        public SnapshotMetadata[] newArray(int size) {
            return new SnapshotMetadata[size];
        }
    };
}
