package com.melbebex.djakusukadia;

import android.widget.Toast;

final class Audioplayer_1624005884_de1529bab5_TrackInfoFailure implements Runnable {
	final Audioplayer_1624005884_de1529bab5 activity;

	Audioplayer_1624005884_de1529bab5_TrackInfoFailure(final Audioplayer_1624005884_de1529bab5 activity) {
		this.activity = activity;
	}
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		// Dialog 3 is removed before the toast. 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
