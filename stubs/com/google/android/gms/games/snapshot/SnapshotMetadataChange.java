/*
 * Local stand-in for Play Games' SnapshotMetadataChange (com.google.android.gms.games.snapshot):
 * the description and cover image to store on commit; a field left unset (null) stays as it was.
 */
package com.google.android.gms.games.snapshot;

import android.graphics.Bitmap;

public final class SnapshotMetadataChange {
    private final String description;
    private final Bitmap coverImage;

    private SnapshotMetadataChange(String description, Bitmap coverImage) {
        this.description = description;
        this.coverImage = coverImage;
    }

    String getDescription() {
        return description;
    }

    Bitmap getCoverImage() {
        return coverImage;
    }

    public static final class Builder {
        private String description;
        private Bitmap coverImage;

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setCoverImage(Bitmap coverImage) {
            this.coverImage = coverImage;
            return this;
        }

        public SnapshotMetadataChange build() {
            return new SnapshotMetadataChange(description, coverImage);
        }
    }
}
