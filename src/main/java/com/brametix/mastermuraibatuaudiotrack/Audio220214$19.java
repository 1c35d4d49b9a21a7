package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

/**
 * Closes dialog 3 and tells the user that track info could not be fetched.
 */
final class Audio220214$19 implements Runnable {
    final Audio220214 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Audio220214$19(Audio220214 audio220214)
    {
        this$0 = audio220214;
    }
}
