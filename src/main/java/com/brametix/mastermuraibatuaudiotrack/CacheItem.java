package com.brametix.mastermuraibatuaudiotrack;

/**
 * One cache entry: the file name inside the cache directory, its state, whether the file is
 * downloaded, and the saved play progress.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, PAUSED, STOPPED,
        STREAMING
    }

    public String fileName = "";
    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public int progress;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
