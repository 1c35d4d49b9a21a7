package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

final class Audio220217$19
    implements Runnable
{

    Audio220217$19(Audio220217 audio220217)
    {
        owner = audio220217;
    }

    @Override
    public final void run()
    {
        // Dialog 3 is closed first. Duration 1 is Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    final Audio220217 owner;
}
