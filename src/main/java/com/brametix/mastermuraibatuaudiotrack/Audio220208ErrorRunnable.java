package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

final class Audio220208ErrorRunnable implements Runnable {
    final Audio220208 owner;

    Audio220208ErrorRunnable(Audio220208 owner) {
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
