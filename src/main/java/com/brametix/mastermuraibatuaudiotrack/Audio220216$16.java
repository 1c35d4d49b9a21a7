package com.brametix.mastermuraibatuaudiotrack;

/**
 * Receives the TrackInfoLoader result for one item and forwards it to Audio220216.
 */
final class Audio220216$16 implements TrackInfoLoader.ItemCallback
{
   final Audio220216            this$0;
   final AudioItem val$item;

   Audio220216$16(final Audio220216 audioact, final AudioItem audioitem)
   {
      this$0 = audioact;
      val$item = audioitem;
   }

   @Override
   public final void onLoaded(final LoadResult loadresult)
   {
      Audio220216.access$3300(this$0, val$item, loadresult);
   }

   @Override
   public final void onFailed(final String s, final int i)
   {
      // Only codes -3 and -1 keep the failing text in lastBadHtml. Other codes are ignored.
      if (i == -3)
      {
         this$0.lastBadHtml = s;
      }
      else
      if (i == -1)
      {
         this$0.lastBadHtml = s;
      }
   }
}
