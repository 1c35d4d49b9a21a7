package com.brametix.mastermuraibatuaudiotrack;

final class Audio220212$17 implements MetadataCallback {
  final Audio220212 owner;
  final AudioItem item;

  Audio220212$17(Audio220212 paramAudio220212, AudioItem paramAudioItem) {
    this.owner = paramAudio220212;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackMetadataLoaded(TrackMetadata metadata) {
    // Dialog 3 is closed before dialog 2 opens with the new values.
    this.owner.removeDialog(3);
    Audio220212.access$5300(this.owner);

    this.owner.trackInfoTitle = this.item.title;
    if (metadata != null) {
      this.owner.trackInfoArtist = metadata.artist;
      this.owner.trackInfoAlbum = metadata.album;
      this.owner.trackInfoYear = metadata.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    // Shoutcast is always cleared, with or without metadata.
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Audio220212.access$5100(this.owner);

    this.owner.showingTrackInfo = true;
    Audio220212.access$5500(this.owner);
    this.owner.showDialog(2);
  }
}
