/*
 * Ends a track-info lookup that failed: it drops the reading dialog and shows a long toast,
 * leaving the info fields, the lookup and the info dialog untouched.
 */
package com.melbebex.djakusukadia;

import android.widget.Toast;

final class Audioplayer_1624005884_de1529bab5_TrackInfoFailure implements Runnable {
	final Audioplayer_1624005884_de1529bab5 activity;

	Audioplayer_1624005884_de1529bab5_TrackInfoFailure(final Audioplayer_1624005884_de1529bab5 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(AudioplayerScreen.DIALOG_READING_TRACK_INFO);
		// The reading dialog is removed before the toast.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}
}
