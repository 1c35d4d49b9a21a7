package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

final class Audio220209ErrorRunnable implements Runnable {
    final Audio220209 owner;

    Audio220209ErrorRunnable(Audio220209 owner) {
        this.owner = owner;
    }

    /**
     * Only closes dialog 3 and shows a long toast; no track field changes.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
