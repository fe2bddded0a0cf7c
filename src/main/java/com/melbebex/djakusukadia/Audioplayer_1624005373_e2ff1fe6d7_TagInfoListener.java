/*
 * Receives a finished tag lookup for one of screen B's tracks and fills that screen's info fields
 * from the tag and the playlist item. It builds the text, marks it ready and shows the info
 * dialog.
 */
package com.melbebex.djakusukadia;

/*package*/ final class Audioplayer_1624005373_e2ff1fe6d7_TagInfoListener implements TagInfoListener {
    final Audioplayer_1624005373_e2ff1fe6d7 activity;
    final AudioItem audioItem;

    /*package*/ Audioplayer_1624005373_e2ff1fe6d7_TagInfoListener(Audioplayer_1624005373_e2ff1fe6d7 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    /**
     * Closes the reading dialog and stops the lookup, then fills the info fields. A null tag
     * gives empty artist, album and year. The comment is always empty. Ends by showing the track
     * info dialog.
     */
    @Override
    public final void onTrackInfoLoaded(TagInfo tagInfo) {
        // Removed, not dismissed, so the next long press creates a new reading dialog.
        activity.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
        // Also removes the pending time-out, so it can't show a second result.
        activity.stopTrackInfoLookup();
        // The title always comes from the playlist item, not from the tag.
        activity.infoTitle = audioItem.title;
        if (tagInfo != null) {
            activity.infoArtist = tagInfo.artist;
            activity.infoAlbum = tagInfo.album;
            activity.infoYear = tagInfo.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        activity.infoComment = "";
        activity.infoFilename = audioItem.filename;
        activity.applyTrackInfo();
        // Set after applyTrackInfo and before the views refresh.
        activity.trackInfoReady = true;
        activity.refreshTrackInfoViews();
        activity.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
    }
}
