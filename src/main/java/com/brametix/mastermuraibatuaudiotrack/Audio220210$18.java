package com.brametix.mastermuraibatuaudiotrack;

final class Audio220210$18 implements Runnable {
    final Audio220210 this$0;
    final AudioItem val$a;

    Audio220210$18(Audio220210 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio220210.access$5300(this.this$0);
        Audio220210.access$5500(this.this$0);
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        Audio220210.access$5100(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
