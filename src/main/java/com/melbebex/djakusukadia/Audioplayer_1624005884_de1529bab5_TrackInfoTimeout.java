package com.melbebex.djakusukadia;

final class Audioplayer_1624005884_de1529bab5_TrackInfoTimeout implements Runnable {
	final Audioplayer_1624005884_de1529bab5 this$0;
	final AudioItem aVal$item;

	Audioplayer_1624005884_de1529bab5_TrackInfoTimeout(final Audioplayer_1624005884_de1529bab5 this$0,
			final AudioItem aVal$item) {
		this.this$0 = this$0;
		this.aVal$item = aVal$item;
	}
	@Override
	public final void run() {
		// Same path as a lookup with no result: only title and description are kept.
		this.this$0.removeDialog(3);
		this.this$0.stopTrackInfoLookup();
		this.this$0.refreshTrackInfoViews();
		this.this$0.infoTitle = this.aVal$item.title;
		this.this$0.infoArtist = "";
		this.this$0.infoAlbum = "";
		this.this$0.infoGenre = "";
		this.this$0.infoComment = "";
		this.this$0.infoDescription = this.aVal$item.description;
		this.this$0.applyTrackInfo();
		this.this$0.trackInfoShown = true;
		// All info fields are set before the dialog is shown.
		this.this$0.showDialog(2);
	}
}
