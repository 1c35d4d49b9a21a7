package com.brametix.mastermuraibatuaudiotrack;

final class Audio220209MetadataCallback implements OnTrackInfoListener {
    final Audio220209 owner;
    final AudioItem item;

    Audio220209MetadataCallback(Audio220209 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Dialog 3 is removed and the pending task is cleared before the fields are filled. A null
     * trackInfo still opens dialog 2, with the item's title and description and empty artist,
     * album and year.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio220209.clearTrackInfoTask(this.owner);
        this.owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The shoutcast field is always blanked, so a value from an earlier item never carries
        // over.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Audio220209.populateTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        Audio220209.resetTrackInfoViews(this.owner);
        this.owner.showDialog(2);
    }
}
