package com.brametix.mastermuraibatuaudiotrack;

/**
 * Fills the owner's track-info fields for one item, then swaps dialog 3 for dialog 2.
 */
final class Audio220217$17
    implements MetadataCallback
{

    Audio220217$17(Audio220217 audio220217, AudioItem audioitem)
    {
        owner = audio220217;
        item = audioitem;
    }

    @Override
    public final void onMetadata(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        Audio220217.access$5300(owner);
        owner.trackInfoTitle = item.title;
        // Null metadata clears these fields, so values from a previously shown track never appear.
        if (trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Always empty for this source.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio220217.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio220217.access$5500(owner);
        owner.showDialog(2);
    }

    final Audio220217 owner;
    final AudioItem item;
}
