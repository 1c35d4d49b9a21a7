/*
 * Reads the tags of a remote file with MediaMetadataRetriever in doInBackground and hands the
 * resulting TrackMetadata, or null if reading failed, to the MetadataCallback in onPostExecute.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a remote file from its URL.
 */
public class HttpMetadataTask extends TrackInfoTask<String, TrackMetadata> {
    private final MetadataCallback callback;

    public HttpMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            // The header map is empty; this overload takes a remote URL.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                // The finally block releases the retriever on both the success and the failure
                // path.
                retriever.release();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
