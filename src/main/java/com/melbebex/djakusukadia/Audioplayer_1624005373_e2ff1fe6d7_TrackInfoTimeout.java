/*
 * Runs on screen B's main handler when a tag lookup has taken longer than
 * TRACK_INFO_TIMEOUT_MILLIS. It builds the info from the playlist item alone, with no tag fields,
 * and shows the info dialog.
 */
package com.melbebex.djakusukadia;

/*package*/ final class Audioplayer_1624005373_e2ff1fe6d7_TrackInfoTimeout implements Runnable {
    final Audioplayer_1624005373_e2ff1fe6d7 activity;
    final AudioItem audioItem;

    /*package*/ Audioplayer_1624005373_e2ff1fe6d7_TrackInfoTimeout(Audioplayer_1624005373_e2ff1fe6d7 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Same result as an empty tag, except that refreshTrackInfoViews runs before the fields
        // are filled and before trackInfoReady is set.
        activity.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
        // Cancels the lookup, so its listener can't show a second dialog.
        activity.stopTrackInfoLookup();
        activity.refreshTrackInfoViews();
        activity.infoTitle = audioItem.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoComment = "";
        activity.infoFilename = audioItem.filename;
        activity.applyTrackInfo();
        activity.trackInfoReady = true;
        // Shows the info dialog with the text applyTrackInfo has just built.
        activity.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
