package com.brametix.mastermuraibatuaudiotrack;

final class Audio220211$18 implements Runnable {

    final Audio220211 owner;
    final AudioItem item;

    Audio220211$18(Audio220211 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    /**
     * This is the fallback for when no track info is available. It shows the same dialog with only
     * the item's title and description.
     */
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();
        this.owner.showRefreshProgress();
        this.owner.trackInfoTitle = this.item.title;
        // The other fields are cleared so values from a previous item are not shown.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
