package com.brametix.mastermuraibatuaudiotrack;

/**
 * Fills the track-info fields for one item and shows dialog 2 once the lookup finishes.
 */
final class Audio220214$17 implements OnTrackInfoListener {

    final Audio220214 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.unsetBackgroundServiceTimer();
        this$0.trackInfoTitle = val$item.title;
        // A null result blanks artist, album and year, so no values from a previous track are
        // shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.scrollComments();
        this$0.showingTrackInfo = true;
        // The timer is restarted only after all the fields are set.
        this$0.setBackgroundServiceTimerTrackInfo();
        this$0.showDialog(2);
    }

    Audio220214$17(Audio220214 audio220214, AudioItem audioitem)
    {
        this$0 = audio220214;
        val$item = audioitem;
    }
}
