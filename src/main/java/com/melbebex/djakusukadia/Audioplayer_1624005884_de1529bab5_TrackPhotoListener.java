package com.melbebex.djakusukadia;

final class Audioplayer_1624005884_de1529bab5_TrackPhotoListener implements TrackPhotoLoader.Listener {
	final Audioplayer_1624005884_de1529bab5 this$0;
	final AudioItem aVal$item;

	Audioplayer_1624005884_de1529bab5_TrackPhotoListener(final Audioplayer_1624005884_de1529bab5 this$0,
			final AudioItem aVal$item) {
		this.this$0 = this$0;
		this.aVal$item = aVal$item;
	}
	@Override
	public final void onPhotoLoaded(final TrackPhotoItem currentTrackPhotoItem) {
		this.this$0.handleTrackInfo(
				this.aVal$item, currentTrackPhotoItem);
	}
	@Override
	public final void onError(final String s, final int n) {
		// Only error codes -3 and -1 record the message. Other codes are ignored.
		if (n == -3 || n == -1) {
			this.this$0.lastPhotoError = s;
		}
	}
}
