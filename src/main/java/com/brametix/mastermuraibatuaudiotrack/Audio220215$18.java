package com.brametix.mastermuraibatuaudiotrack;

final class Audio220215$18 implements Runnable {
	final Audio220215 this$0;
	final AudioItem val$item;

	Audio220215$18(Audio220215 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		// Fills the same fields as the metadata callback, with everything blank except the title
		// and description.
		this.this$0.removeDialog(3);
		Audio220215.access$5300(this.this$0);
		Audio220215.access$5500(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio220215.access$5100(this.this$0);
		this.this$0.showingTrackInfo = true;
		// showingTrackInfo is set before dialog 2 is shown.
		this.this$0.showDialog(2);
	}
}
