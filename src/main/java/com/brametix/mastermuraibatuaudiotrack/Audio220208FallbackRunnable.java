package com.brametix.mastermuraibatuaudiotrack;

final class Audio220208FallbackRunnable implements Runnable {
    final Audio220208 owner;
    final AudioItem item;

    Audio220208FallbackRunnable(Audio220208 owner, AudioItem item) {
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
        Audio220208.clearTrackInfoTask(this.owner);
        Audio220208.resetTrackInfoViews(this.owner);
        this.owner.trackInfoTitle = item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = item.description;
        Audio220208.populateTrackInfo(this.owner);
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
