package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

final class Audio220212$19 implements Runnable {
  final Audio220212 owner;

  Audio220212$19(Audio220212 paramAudio220212) {
    this.owner = paramAudio220212;
  }

  @Override
  public final void run() {
    // Closes dialog 3 and reports the failure with a long toast instead of showing track info.
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
