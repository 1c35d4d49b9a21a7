package com.brametix.mastermuraibatuaudiotrack;

import android.widget.Toast;

/**
 * Removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio220213$19 implements Runnable
{
   final Audio220213 audio;
   
   Audio220213$19(Audio220213 audio)
   {
       this.audio = audio;
   }
   
   @Override
   public final void run()
   {
      Toast toast;
      
      audio.removeDialog(3);

      toast = Toast.makeText(audio, R.string.unable_to_get_track_info, 
         Toast.LENGTH_LONG);
      
      toast.show();
   }
}
