// Stand-in for Play Games' SnapshotsClient (saved games). Saved games are kept per player and name (see Games):
// opening one gives a copy of its bytes, and committing stores what was written to it. Opening a missing one
// fails unless it is to be created. One device makes no conflicts, so the resolution policy has nothing to do.
package com.google.android.gms.games;

import android.app.Activity;
import android.util.Base64;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotContents;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;

import java.io.IOException;

public class SnapshotsClient {
    public static final int RESOLUTION_POLICY_MOST_RECENTLY_MODIFIED = 3;
    private final Activity activity;
    private final String prefix;

    SnapshotsClient(Activity activity, GoogleSignInAccount account) {
        this.activity = activity;
        this.prefix = account.getId() + "/snapshot:";
    }

    public Task<DataOrConflict<Snapshot>> open(final String name, boolean createIfNotFound, int conflictPolicy) {
        String saved = Games.store(activity).getString(prefix + name, createIfNotFound ? "" : null);
        if (saved == null) {
            return Games.answer(null, GamesStatusCodes.STATUS_SNAPSHOT_NOT_FOUND);
        }
        final byte[][] content = { Base64.decode(saved, Base64.NO_WRAP) };
        final SnapshotMetadata metadata = new SnapshotMetadata() {
            public String getUniqueName() { return name; }
        };
        final SnapshotContents contents = new SnapshotContents() {
            public byte[] readFully() throws IOException { return content[0].clone(); }
            public boolean writeBytes(byte[] bytes) { content[0] = bytes.clone(); return true; }
        };
        return Games.answer(new DataOrConflict<Snapshot>(new Snapshot() {
            public SnapshotMetadata getMetadata() { return metadata; }
            public SnapshotContents getSnapshotContents() { return contents; }
        }), 0);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        try {
            byte[] content = snapshot.getSnapshotContents().readFully();
            Games.store(activity).edit().putString(prefix + snapshot.getMetadata().getUniqueName(),
                    Base64.encodeToString(content, Base64.NO_WRAP)).commit();
            return Games.answer(snapshot.getMetadata(), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class DataOrConflict<T> {
        private final T data;

        DataOrConflict(T data) {
            this.data = data;
        }

        public T getData() {
            return data;
        }
    }
}
