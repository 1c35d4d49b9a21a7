package com.brametix.mastermuraibatuaudiotrack;

/**
 * A live stream's status, as its server's status page tells it.
 */
public class TrackInfo {
    private static final TrackInfo EMPTY = new TrackInfo(0, 0, 0, 0, 0, 0, "");

    /** 0 when the stream is offline. */
    final int status;
    final int currentListeners;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    TrackInfo(int currentListeners, int status, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one "nothing known" value; callers compare it by identity. */
    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The current song, "" when none. */
    public String getSongTitle() {
        return songTitle;
    }
}
