package com.brametix.mastermuraibatuaudiotrack;

/**
 * Shows the track-info dialog using only the item's own title and description; every lookup field
 * is blanked.
 */
final class Audio220214$18 implements Runnable {

    final Audio220214 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.unsetBackgroundServiceTimer();
        // Here the timer is started before the fields are filled, unlike in Audio220214$17.
        this$0.setBackgroundServiceTimerTrackInfo();
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        this$0.scrollComments();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio220214$18(Audio220214 audio220214, AudioItem audioitem)
    {
        this$0 = audio220214;
        val$item = audioitem;
    }
}
