/*
 * Local stand-in for Play Games' legacy Snapshots API (com.google.android.gms.games.snapshot),
 * reached as Games.Snapshots. It works on the saved games (see Snapshot) of the account signed
 * in on this device; with nobody signed in, open fails. The client must be connected, as with
 * the real API (else IllegalStateException). Calls finish before they return.
 */
package com.google.android.gms.games.snapshot;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;

import java.io.File;

public class Snapshots {
    public static final String EXTRA_SNAPSHOT_METADATA = "snapshot_metadata";
    public static final String EXTRA_SNAPSHOT_NEW = "snapshot_new";
    public static final int DISPLAY_LIMIT_NONE = -1;

    public static class OpenSnapshotResult {
        private final Status status;
        private final Snapshot snapshot;

        OpenSnapshotResult(Status status, Snapshot snapshot) {
            this.status = status;
            this.snapshot = snapshot;
        }

        public Status getStatus() {
            return status;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }
    }

    public static class CommitSnapshotResult {
        private final Status status;

        CommitSnapshotResult(Status status) {
            this.status = status;
        }

        public Status getStatus() {
            return status;
        }
    }

    public PendingResult<OpenSnapshotResult> open(GoogleApiClient client, String name, boolean create) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected yet.");
        }
        try {
            File dir = dirOf(client);
            if (dir == null) {
                throw new IllegalStateException("Not signed in");
            }
            return new PendingResult<>(new OpenSnapshotResult(new Status(Status.SUCCESS, null),
                    Snapshot.open(dir, name, create)));
        } catch (Exception e) {
            // Every failure, whether the name is missing or nobody is signed in, gives the one
            // FAILED status with the exception's message, whereas Play Games reports distinct
            // status codes, such as one for a saved game that is not found.
            return new PendingResult<>(new OpenSnapshotResult(new Status(Status.FAILED, e.getMessage()), null));
        }
    }

    public PendingResult<CommitSnapshotResult> commitAndClose(GoogleApiClient client, Snapshot snapshot,
            SnapshotMetadataChange change) {
        // Unlike open, this call neither checks nor uses the client, whereas the real legacy API
        // needs a connected client here too.
        try {
            snapshot.commit(change);
            return new PendingResult<>(new CommitSnapshotResult(new Status(Status.SUCCESS, null)));
        } catch (Exception e) {
            return new PendingResult<>(new CommitSnapshotResult(new Status(Status.FAILED, e.getMessage())));
        }
    }

    public Intent getSelectSnapshotIntent(GoogleApiClient client, String title, boolean allowAddButton,
            boolean allowDelete, int maxSnapshots) {
        return SelectSnapshotActivity.newIntent(client.getContext(), dirOf(client), title, allowAddButton,
                allowDelete, maxSnapshots);
    }

    public SnapshotMetadata getSnapshotFromBundle(Bundle extras) {
        if (extras == null) {
            return null;
        }
        extras.setClassLoader(SnapshotMetadata.class.getClassLoader());
        return extras.getParcelable(EXTRA_SNAPSHOT_METADATA);
    }

    private static File dirOf(GoogleApiClient client) {
        Context context = client.getContext();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return account == null ? null : Snapshot.dirFor(context, account.getEmail());
    }
}
