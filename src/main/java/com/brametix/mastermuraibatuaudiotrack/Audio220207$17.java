package com.brametix.mastermuraibatuaudiotrack;

final class Audio220207$17 implements MetadataCallback {
	final Audio220207 audio;
	final AudioItem item;

	Audio220207$17(Audio220207 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onMetadata(TrackMetadata trackMetadata) {
		// Closes dialog 3 and clears the task before the fields are filled and dialog 2 is shown.
		// Null metadata leaves artist, album and year blank.
		audio.removeDialog(3);
		audio.clearLoadMetadataTask();
		audio.trackTitle = item.title;
		if (trackMetadata != null) {
			audio.trackArtist = trackMetadata.artist;
			audio.trackAlbum = trackMetadata.album;
			audio.trackYear = trackMetadata.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackYear = "";
		}
		// The shoutcast field is always blank on this path.
		audio.trackShoutcast = "";
		audio.trackDescription = item.description;
		audio.stripTrackInfoLineBreaks();
		audio.trackInfoShowing = true;
		audio.refreshOptionsMenu();
		audio.showDialog(2);
	}
}
