/*
 * Passes photo-lookup results for one of screen B's tracks back to the screen: a picture goes to
 * handleTrackInfo, and some errors are stored.
 */
package com.melbebex.djakusukadia;

/*package*/ final class Audioplayer_1624005373_e2ff1fe6d7_TrackPhotoListener implements TrackPhotoLoader.Listener {
    final Audioplayer_1624005373_e2ff1fe6d7 activity;
    final AudioItem audioItem;

    /*package*/ Audioplayer_1624005373_e2ff1fe6d7_TrackPhotoListener(Audioplayer_1624005373_e2ff1fe6d7 activity, AudioItem audioItem) {
        super();
        this.activity = activity;
        this.audioItem = audioItem;
    }

    @Override
    public final void onPhotoLoaded(TrackPhotoItem info) {
        // handleTrackInfo sets the picture and uses the track title as its content description.
        activity.handleTrackInfo( audioItem, info );
    }

    @Override
    public final void onError(String errorDescription, int errorCode) {
        // Only ERROR_NO_PICTURE and ERROR_UNREADABLE store the description in trackInfoError.
        // All other codes are ignored.
        if ((errorCode == TrackPhotoLoader.ERROR_NO_PICTURE) || (errorCode == TrackPhotoLoader.ERROR_UNREADABLE)) {
            activity.trackInfoError = errorDescription;
        }
    }
}
