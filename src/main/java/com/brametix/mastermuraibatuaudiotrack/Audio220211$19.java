package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

final class Audio220211$19 implements Runnable {

    final Audio220211 owner;

    Audio220211$19(Audio220211 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
