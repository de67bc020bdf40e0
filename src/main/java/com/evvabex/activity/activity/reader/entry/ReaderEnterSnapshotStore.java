package com.evvabex.activity.activity.reader.entry;

import android.graphics.Bitmap;

import com.evvabex.activity.utils.Logger;

/**
 * Holds a single pending snapshot bitmap until it is consumed.
 */
public final class ReaderEnterSnapshotStore {

    private static final String TAG = "ReaderEnterSnapshotStore";

    public static final ReaderEnterSnapshotStore INSTANCE = new ReaderEnterSnapshotStore();

    private ReaderEnterSnapshotStore() {}

    private static android.graphics.Bitmap snapshot;

    /** Store the bitmap, recycling any older, different one that is still alive. */
    public final synchronized void put(android.graphics.Bitmap bitmap) {
        if (snapshot != null && snapshot != bitmap && !snapshot.isRecycled()) {
            snapshot.recycle();
        }
        snapshot = bitmap;
        // Throws on a null bitmap, since the log reads its width and height.
        Logger.d(TAG, "snapshot stored w=" + bitmap.getWidth() + " h=" + bitmap.getHeight());
    }

    /** Return and clear the stored bitmap; may be null. */
    public final synchronized android.graphics.Bitmap consume() {
        android.graphics.Bitmap b = snapshot;
        snapshot = null;
        Logger.d(TAG, "snapshot consumed=" + (b != null));
        return b;
    }
}
