package com.brametix.mastermuraibatuaudiotrack;

final class Audio220211$17 implements OnTrackInfoListener {

    final Audio220211 owner;
    final AudioItem item;

    Audio220211$17(Audio220211 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        // The open dialog is removed before the track fields are refilled and the other dialog is
        // shown.
        this.owner.removeDialog(3);
        this.owner.stopTitleBlink();
        this.owner.trackInfoTitle = this.item.title;
        // A null info still shows the dialog. Artist, album and year become empty strings rather
        // than null.
        if (info != null) {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }

        // The shoutcast field is always cleared, so nothing from an earlier item remains.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.refreshList();
        this.owner.showingTrackInfo = true;
        this.owner.showRefreshProgress();
        // This is shown last, after every field it reads has been set.
        this.owner.showDialog(2);
    }
}
