package com.brametix.mastermuraibatuaudiotrack;

final class Audio220212$18 implements Runnable {
  final Audio220212 owner;
  final AudioItem item;

  Audio220212$18(Audio220212 paramAudio220212, AudioItem paramAudioItem) {
    this.owner = paramAudio220212;
    this.item = paramAudioItem;
  }

  @Override
  public final void run() {
    this.owner.removeDialog(3);
    Audio220212.access$5300(this.owner);
    Audio220212.access$5500(this.owner);

    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio220212.access$5100(this.owner);

    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
