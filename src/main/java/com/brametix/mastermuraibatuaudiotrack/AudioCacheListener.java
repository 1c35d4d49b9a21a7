/*
 * Declares the cache operations a bound client can call, keyed by track uri: tracking, download
 * flags, progress, status and file paths. It also declares StatusListener, the callback that
 * reports a uri's new CacheState.
 */
package com.brametix.mastermuraibatuaudiotrack;

/**
 * What a bound client can ask of the audio cache.
 */
public interface AudioCacheListener {

    interface StatusListener {
        void onStatusChanged(String fromUri, CacheItem.CacheState status);
    }

    void setCurrentFile(String name);

    void preloadCache(String fromKey);

    boolean isTracked(String fromUri);

    boolean isCached(String fromUri);

    String getCachePath(String fromUri);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setDownloaded(String fromUri, boolean downloaded);

    CacheItem getCacheItem(String fromUri);

    void setProgress(String fromUri, int progress);

    boolean downloadFile(String fromUri);
}
