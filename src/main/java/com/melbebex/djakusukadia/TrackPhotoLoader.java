/*
 * Runs one picture lookup on an AsyncTask, and also lends its open and close helpers to
 * TagInfoLoader. On failure, doInBackground records an error code and text in fields and returns
 * null. onPostExecute reads those fields to tell the listener.
 */
package com.melbebex.djakusukadia;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the picture embedded in a track's file off the main thread and hands it to the listener
 * on the main thread, or an error: -1 the file can't be read, -2 cancelled, -3 no picture.
 */
class TrackPhotoLoader extends AsyncTask<String, Void, TrackPhotoItem> {

    interface Listener {
        void onPhotoLoaded(TrackPhotoItem item);

        void onError(String errorDescription, int errorCode);
    }

    static final int ERROR_UNREADABLE = -1;
    static final int ERROR_CANCELLED = -2;
    static final int ERROR_NO_PICTURE = -3;

    private final Listener listener;
    private String errorDescription;
    /**
     * Written in doInBackground and read in onPostExecute; AsyncTask makes the background writes
     * visible on the main thread.
     */
    private int errorCode;

    TrackPhotoLoader(Listener listener) {
        this.listener = listener;
    }

    /**
     * Opens the file for reading its metadata; a file it can't read throws a RuntimeException.
     */
    static MediaMetadataRetriever open(String filename) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filename);
        } catch (RuntimeException e) {
            // The retriever is released before the exception is rethrown, so a failed open leaves
            // the caller nothing to close.
            close(retriever);
            throw e;
        }
        return retriever;
    }

    static void close(MediaMetadataRetriever retriever) {
        try {
            // release is declared to throw IOException; the exception is printed here so close can
            // sit in finally blocks without throwing.
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected TrackPhotoItem doInBackground(String... filenames) {
        MediaMetadataRetriever retriever;
        try {
            retriever = open(filenames[0]);
        } catch (RuntimeException e) {
            errorCode = ERROR_UNREADABLE;
            errorDescription = filenames[0] + ": " + e.getMessage();
            return null;
        }
        try {
            byte[] picture = retriever.getEmbeddedPicture();
            if (picture == null) {
                errorCode = ERROR_NO_PICTURE;
                errorDescription = filenames[0] + ": no picture";
                return null;
            }
            // decodeByteArray returns null for bytes it can't decode, which still makes a non-null
            // item with a null picture that goes to onPhotoLoaded.
            return new TrackPhotoItem(BitmapFactory.decodeByteArray(picture, 0, picture.length));
        } finally {
            close(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackPhotoItem item) {
        if (item != null) {
            listener.onPhotoLoaded(item);
        } else {
            listener.onError(errorDescription, errorCode);
        }
    }

    @Override
    protected void onCancelled(TrackPhotoItem item) {
        // A cancelled task gets onCancelled instead of onPostExecute, so this is the only place
        // ERROR_CANCELLED reaches the listener.
        listener.onError("cancelled", ERROR_CANCELLED);
    }
}
