package com.brametix.mastermuraibatuaudiotrack;

/**
 * Fills the track info fields for one item and shows dialog 2 after removing dialog 3.
 */
final class Audio220216$17 implements OnTrackInfoListener
{
   final Audio220216            this$0;
   final AudioItem val$item;

   Audio220216$17(final Audio220216 audioact, final AudioItem audioitem)
   {
      this$0 = audioact;
      val$item = audioitem;
   }

   @Override
   public final void onTrackInfo(final TrackInfo trackinfo)
   {
      this$0.removeDialog(3);
      Audio220216.access$5300(this$0);
      this$0.trackInfoTitle = val$item.title;
      // A null result still opens the dialog, with the item's title and description and empty
      // artist, album and year.
      if (trackinfo != null)
      {
         this$0.trackInfoArtist = trackinfo.artist;
         this$0.trackInfoAlbum = trackinfo.album;
         this$0.trackInfoYear = trackinfo.year;
      }
      else
      {
         this$0.trackInfoArtist = "";
         this$0.trackInfoAlbum = "";
         this$0.trackInfoYear = "";
      }
      this$0.trackInfoShoutcast = "";
      this$0.trackInfoDescription = val$item.description;
      Audio220216.access$5100(this$0);
      // Set before showDialog so the flag is already true when the dialog is created.
      this$0.showingTrackInfo = true;
      Audio220216.access$5500(this$0);
      this$0.showDialog(2);
   }
}
