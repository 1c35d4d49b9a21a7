package com.brametix.mastermuraibatuaudiotrack;

/**
 * Shows the item's title and description with every other track-info field blank, in place of
 * dialog 3.
 */
final class Audio220213$18 implements Runnable
{
   final Audio220213 audio;
   final AudioItem item;
   
   Audio220213$18(Audio220213 audio, AudioItem item)
   {
      this.audio = audio;
      this.item = item;
   }
   
   @Override
   public final void run()
   {
      audio.removeDialog(3);
      audio.clearTrackInfo();
                  
      audio.updateTrackInfoLayout();

      audio.trackInfoTitle = item.title; 
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = ""; 
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      
      audio.updateTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
