package com.brametix.mastermuraibatuaudiotrack;

/**
 * Receives a file's tags on the main thread; null when the file could not be read.
 */
public interface MetadataCallback {
    void onMetadata(TrackMetadata metadata);
}
