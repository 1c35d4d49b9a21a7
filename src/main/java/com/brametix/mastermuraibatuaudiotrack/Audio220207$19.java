package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

final class Audio220207$19 implements Runnable {
	final Audio220207 audio;

	Audio220207$19(Audio220207 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and tells the user the track info could not be fetched.
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
