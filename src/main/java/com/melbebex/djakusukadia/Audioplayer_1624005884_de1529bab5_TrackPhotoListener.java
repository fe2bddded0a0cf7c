/*
 * Passes a loaded track picture, with the AudioItem this listener was made for, to the activity's
 * handleTrackInfo, and keeps the text of some load errors in the activity's lastPhotoError.
 */
package com.melbebex.djakusukadia;

final class Audioplayer_1624005884_de1529bab5_TrackPhotoListener implements TrackPhotoLoader.Listener {
	final Audioplayer_1624005884_de1529bab5 activity;
	final AudioItem audioItem;

	Audioplayer_1624005884_de1529bab5_TrackPhotoListener(final Audioplayer_1624005884_de1529bab5 activity,
			final AudioItem audioItem) {
		this.activity = activity;
		this.audioItem = audioItem;
	}
	@Override
	public final void onPhotoLoaded(final TrackPhotoItem currentTrackPhotoItem) {
		this.activity.handleTrackInfo(
				this.audioItem, currentTrackPhotoItem);
	}
	@Override
	public final void onError(final String errorDescription, final int errorCode) {
		// Only ERROR_NO_PICTURE and ERROR_UNREADABLE record the message. Other codes are ignored.
		if (errorCode == TrackPhotoLoader.ERROR_NO_PICTURE || errorCode == TrackPhotoLoader.ERROR_UNREADABLE) {
			// A later error overwrites an earlier one, while a cancel (ERROR_CANCELLED) leaves the
			// stored text as it was.
			this.activity.lastPhotoError = errorDescription;
		}
	}
}
