package com.brametix.mastermuraibatuaudiotrack;

/**
 * Title and description always come from the item. Artist, album and year come from the metadata,
 * or are blank when it is null. Dialog 3 is removed before dialog 2 is shown.
 */
final class Audio220213$17 implements com.brametix.mastermuraibatuaudiotrack.Audio220212_MetadataUtil.MetadataCallback
{
   final Audio220213 audio;
   final AudioItem item;
   
   Audio220213$17(Audio220213 audio, AudioItem item)
   {
       this.audio = audio;
       this.item = item;
   }
   
   @Override
   public final void onMetadata(final TrackMetadata metadata)
   {
      audio.removeDialog(3);
      audio.clearTrackInfo();
      
      audio.trackInfoTitle = item.title; 
      
      if(metadata != null)
      {
         audio.trackInfoArtist = metadata.artist;
         audio.trackInfoAlbum = metadata.album;
         audio.trackInfoYear = metadata.year;
      }
      else
      {
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = ""; 
      }
      
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      
      // Views are updated before the layout and the dialog, so the dialog opens with the new
      // values.
      audio.updateTrackInfoViews();
      audio.showingTrackInfo = true;
      audio.updateTrackInfoLayout();
      audio.showDialog(2);
   }
}
