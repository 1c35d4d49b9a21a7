package com.brametix.mastermuraibatuaudiotrack;

final class Audio220210$17 implements OnTrackInfoListener {
    final Audio220210 this$0;
    final AudioItem val$a;

    Audio220210$17(Audio220210 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    /**
     * Dialog 3 is closed, and dialog 2 is shown with this track's fields. When info is null, the
     * fields are filled with empty strings, so no values remain from the previous track.
     */
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.this$0.removeDialog(3);
        Audio220210.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        if(info != null) {
            this.this$0.trackInfoArtist = info.artist;
            this.this$0.trackInfoAlbum = info.album;
            this.this$0.trackInfoYear = info.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }

        // The Shoutcast field is always cleared here.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio220210.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        Audio220210.access$5500(this.this$0);
        this.this$0.showDialog(2);
    }
}
