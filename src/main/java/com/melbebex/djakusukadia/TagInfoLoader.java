/*
 * Runs one tag lookup on an AsyncTask. It opens the file named by the first argument through
 * TrackPhotoLoader.open, reads four metadata keys, and releases the retriever once it has opened.
 */
package com.melbebex.djakusukadia;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Reads a track's artist, album, year and genre off the main thread. The listener gets them on
 * the main thread; a file that can't be read runs onFailure there instead. A cancelled lookup
 * tells neither.
 */
class TagInfoLoader extends AsyncTask<String, Void, TagInfo> {
    private final TagInfoListener listener;
    private final Runnable onFailure;

    TagInfoLoader(TagInfoListener listener, Runnable onFailure) {
        this.listener = listener;
        this.onFailure = onFailure;
    }

    @Override
    protected TagInfo doInBackground(String... filenames) {
        MediaMetadataRetriever retriever;
        try {
            retriever = TrackPhotoLoader.open(filenames[0]);
        } catch (RuntimeException e) {
            e.printStackTrace();
            // A file that can't be opened returns null, which onPostExecute turns into a call to
            // onFailure.
            return null;
        }
        try {
            // A tag the file lacks comes back null from extractMetadata, yet the TagInfo itself is
            // non-null and still goes to the listener.
            TagInfo tagInfo = new TagInfo();
            tagInfo.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            tagInfo.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            tagInfo.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            tagInfo.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            return tagInfo;
        } finally {
            // Runs whether or not extraction threw.
            TrackPhotoLoader.close(retriever);
        }
    }

    @Override
    protected void onPostExecute(TagInfo tagInfo) {
        if (tagInfo != null) {
            listener.onTrackInfoLoaded(tagInfo);
        } else {
            onFailure.run();
        }
    }
}
