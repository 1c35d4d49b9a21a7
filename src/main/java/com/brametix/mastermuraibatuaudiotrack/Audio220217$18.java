package com.brametix.mastermuraibatuaudiotrack;

final class Audio220217$18
    implements Runnable
{

    /**
     * Fallback that shows only the item's title and description.
     */
    Audio220217$18(Audio220217 audio220217, AudioItem audioitem)
    {
        owner = audio220217;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Audio220217.access$5300(owner);
        Audio220217.access$5500(owner);
        owner.trackInfoTitle = item.title;
        // Cleared so values from a previously shown track are not shown.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio220217.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    final Audio220217 owner;
    final AudioItem item;
}
