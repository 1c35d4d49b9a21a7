package com.brametix.mastermuraibatuaudiotrack;

final class Audio220207$16 implements HttpMetadataReader.TrackInfoListener {
	final Audio220207 audio;
	final AudioItem item;

	Audio220207$16(Audio220207 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String html, int error) {
		// Only error codes -3 and -1 keep the returned page in lastBadHtml. Other codes drop it.
		if (error == -3 || error == -1) {
			audio.lastBadHtml = html;
		}
	}
}
