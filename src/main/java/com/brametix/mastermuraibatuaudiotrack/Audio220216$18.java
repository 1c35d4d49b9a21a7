package com.brametix.mastermuraibatuaudiotrack;

/**
 * Opens the track info dialog with only the item's title and description. Artist, album, year and
 * shoutcast are cleared so earlier values do not show.
 */
final class Audio220216$18
   implements Runnable
{
   final Audio220216            this$0;
   final AudioItem val$item;

   Audio220216$18(final Audio220216 audioact, final AudioItem audioitem)
   {
      this$0 = audioact;
      val$item = audioitem;
   }

   @Override
   public final void run()
   {
      this$0.removeDialog(3);
      Audio220216.access$5300(this$0);
      Audio220216.access$5500(this$0);
      this$0.trackInfoTitle = val$item.title;
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      Audio220216.access$5100(this$0);
      this$0.showingTrackInfo = true;
      this$0.showDialog(2);
   }
}
