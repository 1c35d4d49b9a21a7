package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

final class Audio220216$19
   implements Runnable
{
   final Audio220216 this$0;

   Audio220216$19(final Audio220216 audioact)
   {
      this$0 = audioact;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      // Duration 1 is Toast.LENGTH_LONG.
      Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
