package com.melbebex.djakusukadia;

import android.widget.Toast;

final class Audioplayer_1624005884_de1529bab5_TrackInfoFailure implements Runnable {
	final Audioplayer_1624005884_de1529bab5 this$0;

	Audioplayer_1624005884_de1529bab5_TrackInfoFailure(final Audioplayer_1624005884_de1529bab5 this$0) {
		this.this$0 = this$0;
	}
	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Dialog 3 is removed before the toast. 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1)
				.show();
	}
}
