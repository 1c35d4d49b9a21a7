package com.brametix.mastermuraibatuaudiotrack;

final class Audio220207$18 implements Runnable {
	final Audio220207 audio;
	final AudioItem item;

	Audio220207$18(Audio220207 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		// This path has no metadata: only the title and description are shown in dialog 2, and
		// every other field is blanked.
		audio.removeDialog(3);
		audio.clearLoadMetadataTask();
		audio.refreshOptionsMenu();
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackYear = "";
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.stripTrackInfoLineBreaks();
		audio.trackInfoShowing = true;
		audio.showDialog(2);
	}
}
