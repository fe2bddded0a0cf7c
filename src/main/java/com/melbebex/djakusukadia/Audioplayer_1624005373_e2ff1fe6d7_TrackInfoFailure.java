/*
 * Posted by screen B on the main handler when a tag lookup fails, after the lookup has already
 * been stopped.
 */
package com.melbebex.djakusukadia;

import android.widget.Toast;

/*package*/ final class Audioplayer_1624005373_e2ff1fe6d7_TrackInfoFailure implements Runnable {
    final Audioplayer_1624005373_e2ff1fe6d7 activity;

    /*package*/ Audioplayer_1624005373_e2ff1fe6d7_TrackInfoFailure(Audioplayer_1624005373_e2ff1fe6d7 activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Only closes the reading dialog and shows a toast. The info fields and trackInfoReady
        // stay unchanged.
        activity.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
