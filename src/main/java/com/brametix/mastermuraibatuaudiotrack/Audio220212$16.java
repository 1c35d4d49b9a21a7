package com.brametix.mastermuraibatuaudiotrack;

final class Audio220212$16 implements MetadataFetchTask.TrackInfoListener {
  final Audio220212 owner;
  final AudioItem item;

  Audio220212$16(Audio220212 paramAudio220212, AudioItem paramAudioItem) {
    this.owner = paramAudio220212;
    this.item = paramAudioItem;
  }

  @Override
  public final void onTrackInfoReceived(TrackInfo trackInfo) {
    Audio220212.access$3300(this.owner, this.item, trackInfo);
  }

  @Override
  public final void onFocusChanged(String html, int focusChange) {
    // Only focusChange values -3 and -1 record the html. -3 falls through to the -1 case, and all
    // other values are ignored.
    switch (focusChange) {
      case -3:
      case -1:
        this.owner.lastBadHtml = html;
    }
  }
}
