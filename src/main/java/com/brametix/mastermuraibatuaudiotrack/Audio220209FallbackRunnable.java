package com.brametix.mastermuraibatuaudiotrack;

final class Audio220209FallbackRunnable implements Runnable {
    final Audio220209 owner;
    final AudioItem item;

    Audio220209FallbackRunnable(Audio220209 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * Gives the same outcome as a null result in the metadata callback: title and description come
     * from the item and every other field is empty. Here the views are reset before being
     * populated.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio220209.clearTrackInfoTask(this.owner);
        Audio220209.resetTrackInfoViews(this.owner);
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Audio220209.populateTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
