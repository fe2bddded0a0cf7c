/*
 * Ends a track-info lookup that took too long the way a lookup without tags ends: the reading
 * dialog goes and the lookup stops. Artist, album, genre and comment are cleared, title and
 * description come from the AudioItem, and the info dialog opens.
 */
package com.melbebex.djakusukadia;

final class Audioplayer_1624005884_de1529bab5_TrackInfoTimeout implements Runnable {
	final Audioplayer_1624005884_de1529bab5 activity;
	final AudioItem audioItem;

	Audioplayer_1624005884_de1529bab5_TrackInfoTimeout(final Audioplayer_1624005884_de1529bab5 activity,
			final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	@Override
	public final void run() {
		// Same path as a lookup with no result: only title and description are kept.
		this.activity.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
		this.activity.stopTrackInfoLookup();
		this.activity.refreshTrackInfoViews();
		this.activity.infoTitle = this.audioItem.title;
		this.activity.infoArtist = "";
		this.activity.infoAlbum = "";
		this.activity.infoGenre = "";
		this.activity.infoComment = "";
		this.activity.infoDescription = this.audioItem.description;
		this.activity.applyTrackInfo();
		// Raised before showDialog, in the same order as the tag listener.
		this.activity.trackInfoShown = true;
		// All info fields are set before the dialog is shown.
		this.activity.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
	}
}
