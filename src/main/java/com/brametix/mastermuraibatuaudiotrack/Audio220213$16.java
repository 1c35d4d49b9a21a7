package com.brametix.mastermuraibatuaudiotrack;

/**
 * Callback for one AudioItem: a successful lookup shows that item's track info.
 */
final class Audio220213$16 implements com.brametix.mastermuraibatuaudiotrack.Audio220212_TrackInfo.TrackInfoListener
{
   final Audio220213 audio;
   final AudioItem item;
   
   Audio220213$16(Audio220213 audio, AudioItem item)
   {
       this.audio = audio;
       this.item = item;
   }
   
   @Override
   public final void onTrackInfo(final TrackInfo trackInfo)
   {
      audio.showTrackInfoDialog(item, trackInfo);
   }
   
   @Override
   public final void onError(final String url, final int errCode)
   {
      // Only codes -1 and -3 record the URL. Every other code is ignored.
      switch(errCode)
      {
      case -1:
      case -3:
         // remember the URL whose page could not be used
         audio.lastBadHtml = url;
         break;
      }
   }
}
