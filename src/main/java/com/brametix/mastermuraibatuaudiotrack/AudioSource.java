package com.brametix.mastermuraibatuaudiotrack;

/**
 * Where a track comes from: a file in the playlist's asset folder, a remote file that can be
 * downloaded, or a live stream.
 */
public enum AudioSource {
    ASSET, URL, STREAM;

    public boolean isLiveStream() {
        return this == STREAM;
    }
}
