package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

final class Audio220210$19 implements Runnable {
    final Audio220210 this$0;

    Audio220210$19(Audio220210 audio) {
        this.this$0 = audio;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // Dialog 3 is closed before the message appears. Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
