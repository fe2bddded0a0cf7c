package com.melbebex.djakusukadia;

final class Audioplayer_1624005884_de1529bab5_TagInfoListener implements TagInfoListener {
	final Audioplayer_1624005884_de1529bab5 this$0;
	final AudioItem aVal$item;

	Audioplayer_1624005884_de1529bab5_TagInfoListener(final Audioplayer_1624005884_de1529bab5 this$0,
			final AudioItem aVal$item) {
		this.this$0 = this$0;
		this.aVal$item = aVal$item;
	}
	@Override
	public final void onTrackInfoLoaded(final TagInfo logResult) {
		// Dialog 3 is removed before any info fields change.
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoLookup();
		this.this$0.infoTitle = this.aVal$item.title;
		// A null result clears artist, album and genre so values from an earlier track are not
		// shown.
		if (logResult != null) {
			this.this$0.infoArtist = logResult.artist;
			this.this$0.infoAlbum = logResult.album;
			this.this$0.infoGenre = logResult.genre;
		} else {
			this.this$0.infoArtist = "";
			this.this$0.infoAlbum = "";
			this.this$0.infoGenre = "";
		}
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.aVal$item.description;
		this.this$0.applyTrackInfo();
		// Set before showDialog(2) so the dialog is built with the fields above already filled in.
		this.this$0.trackInfoShown = true;
		this.this$0.refreshTrackInfoViews();
		this.this$0.showDialog(2);
	}
}
