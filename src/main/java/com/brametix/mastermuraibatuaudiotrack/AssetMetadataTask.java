package com.brametix.mastermuraibatuaudiotrack;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset, then closes its descriptor.
 */
public class AssetMetadataTask extends TrackInfoTask<AssetFileDescriptor, TrackMetadata> {
    private final MetadataCallback callback;

    public AssetMetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(),
                files[0].getLength());
            return new TrackMetadata(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                files[0].close();
            } catch (IOException e) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        callback.onMetadata(metadata);
    }
}
