package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

final class Audio220215$19 implements Runnable {
	final Audio220215 this$0;

	Audio220215$19(Audio220215 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		// Closes dialog 3 first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
