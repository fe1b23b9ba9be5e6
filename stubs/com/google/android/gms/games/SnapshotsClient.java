/*
 * Local stand-in for Play Games' SnapshotsClient (com.google.android.gms.games): the saved games
 * (see Snapshot) of the given account, kept in the app's own storage. Work is done before the
 * Task is returned; a client made without an account fails every call.
 */
package com.google.android.gms.games;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.SelectSnapshotActivity;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.File;

public class SnapshotsClient {
    public static class DataOrConflict<T> {
        private final T data;

        private DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }

        /** Saves here are kept on one device, so two versions never conflict. */
        public boolean isConflict() {
            return false;
        }

        public SnapshotConflict getConflict() {
            return null;
        }
    }

    /** Two versions of one saved game; never made here (see DataOrConflict.isConflict). */
    public static class SnapshotConflict {
        private SnapshotConflict() {
        }

        public String getConflictId() {
            return null;
        }

        public Snapshot getSnapshot() {
            return null;
        }
    }

    private final Activity activity;
    private final File dir;

    SnapshotsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.dir = account == null ? null : Snapshot.dirFor(activity, account.getEmail());
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        try {
            return new Task<>(new DataOrConflict<>(Snapshot.open(dir(), name, createIfNotFound)), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        try {
            return new Task<>(snapshot.commit(change), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    /** Drops what was staged on snapshot; nothing stays open between calls here. */
    public Task<Void> discardAndClose(Snapshot snapshot) {
        return new Task<>(null, null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        return open(snapshot.getMetadata().getUniqueName(), true);
    }

    public Task<String> delete(SnapshotMetadata metadata) {
        try {
            return new Task<>(Snapshot.delete(dir(), metadata.getUniqueName()), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    public Task<Intent> getSelectSnapshotIntent(String title, boolean allowAddButton, boolean allowDelete,
            int maxSnapshots) {
        try {
            return new Task<>(SelectSnapshotActivity.newIntent(activity, dir(), title, allowAddButton, allowDelete,
                    maxSnapshots), null);
        } catch (Exception e) {
            return new Task<>(null, e);
        }
    }

    private File dir() {
        if (dir == null) {
            throw new IllegalStateException("Not signed in");
        }
        return dir;
    }
}
