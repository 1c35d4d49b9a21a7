package com.brametix.mastermuraibatuaudiotrack;

/**
 * Hands track info for the item given at construction to Audio220215.access$3300.
 */
final class Audio220215$16 implements MetadataFetchTask.TrackInfoListener {
	final Audio220215 this$0;
	final AudioItem val$item;
	
	Audio220215$16(Audio220215 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		Audio220215.access$3300(this.this$0, this.val$item, info);
	}
	
	@Override
	public final void onResponse(String response, int code) {
		// Only codes -3 and -1 keep the response text in lastHtml. Other codes leave it unchanged.
		if ((code == -3) || (code == -1))
			this.this$0.lastHtml = response;
	}
}
