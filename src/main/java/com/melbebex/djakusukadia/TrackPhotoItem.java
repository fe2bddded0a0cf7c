/*
 * Wraps the decoded embedded picture that TrackPhotoLoader hands to its listener.
 */
package com.melbebex.djakusukadia;

import android.graphics.Bitmap;

/**
 * The picture embedded in a track's file.
 */
class TrackPhotoItem {
    final Bitmap picture;

    TrackPhotoItem(Bitmap picture) {
        this.picture = picture;
    }
}
