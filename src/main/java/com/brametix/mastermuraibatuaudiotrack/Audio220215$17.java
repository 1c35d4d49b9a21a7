package com.brametix.mastermuraibatuaudiotrack;

final class Audio220215$17 implements MetadataCallback {
	final Audio220215 this$0;
	final AudioItem val$item;

	Audio220215$17(Audio220215 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata metadata) {
		this.this$0.removeDialog(3);
		Audio220215.access$5300(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// Empty strings replace the values when no metadata arrived, so these fields never keep
		// values from an earlier track.
		if (metadata != null) {
			this.this$0.trackInfoArtist = metadata.artist;
			this.this$0.trackInfoAlbum = metadata.album;
			this.this$0.trackInfoYear = metadata.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		// Always cleared, whether or not metadata arrived.
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio220215.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio220215.access$5500(this.this$0);
		this.this$0.showDialog(2);
	}
}
