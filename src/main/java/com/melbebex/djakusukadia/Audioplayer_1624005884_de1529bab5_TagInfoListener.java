/*
 * Fills the activity's track-info fields from the tags a lookup read, plus the title and
 * description of the AudioItem it was built with, then shows the track-info dialog. The order
 * matters: the reading dialog goes and the lookup stops first, then every field is set and
 * applied, and the shown flag is raised before the dialog opens.
 */
package com.melbebex.djakusukadia;

final class Audioplayer_1624005884_de1529bab5_TagInfoListener implements TagInfoListener {
	final Audioplayer_1624005884_de1529bab5 activity;
	final AudioItem audioItem;

	Audioplayer_1624005884_de1529bab5_TagInfoListener(final Audioplayer_1624005884_de1529bab5 activity,
			final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	@Override
	public final void onTrackInfoLoaded(final TagInfo tagInfo) {
		// The reading dialog is removed before any info fields change.
		this.activity.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
		this.activity.stopTrackInfoLookup();
		this.activity.infoTitle = this.audioItem.title;
		// A null result clears artist, album and genre so values from an earlier track are not
		// shown.
		if (tagInfo != null) {
			this.activity.infoArtist = tagInfo.artist;
			this.activity.infoAlbum = tagInfo.album;
			this.activity.infoGenre = tagInfo.genre;
		} else {
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		// Always cleared, because TagInfo carries no comment; the year it holds is not copied
		// either.
		this.activity.infoComment = "";
		this.activity.infoDescription = this.audioItem.description;
		this.activity.applyTrackInfo();
		// Set before showDialog so the dialog is built with the fields above already filled in.
		this.activity.trackInfoShown = true;
		this.activity.refreshTrackInfoViews();
		this.activity.showDialog(AudioplayerScreen.DIALOG_TRACK_INFO);
	}
}
