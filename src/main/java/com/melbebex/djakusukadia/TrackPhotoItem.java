package com.melbebex.djakusukadia;

import android.graphics.Bitmap;

/**
 * The picture embedded in a track's file.
 */
class TrackPhotoItem {
    final String filename;
    final Bitmap picture;

    TrackPhotoItem(String filename, Bitmap picture) {
        this.filename = filename;
        this.picture = picture;
    }
}
