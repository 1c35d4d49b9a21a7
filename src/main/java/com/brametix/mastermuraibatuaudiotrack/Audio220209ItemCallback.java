package com.brametix.mastermuraibatuaudiotrack;

/**
 * Hands the result of a metadata fetch for one item back to its owner.
 */
final class Audio220209ItemCallback implements MetadataFetchTask.ItemCallback {
    final Audio220209 owner;
    final AudioItem item;

    Audio220209ItemCallback(Audio220209 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onResult(LoadResult result) {
        this.owner.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 keep the returned HTML; every other error is dropped without
        // any visible effect.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastMetadataHtml = html;
        }
    }
}
