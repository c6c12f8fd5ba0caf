// Stand-in for Play Games' SnapshotMetadata: the saved game's name.
package com.google.android.gms.games.snapshot;

public interface SnapshotMetadata {
    String getUniqueName();
}
