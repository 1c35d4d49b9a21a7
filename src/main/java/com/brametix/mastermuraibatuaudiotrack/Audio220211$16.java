package com.brametix.mastermuraibatuaudiotrack;

final class Audio220211$16 implements ItemLoader.ItemCallback {

    final Audio220211 owner;
    final AudioItem item;

    Audio220211$16(Audio220211 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        // On success the result is passed to the owner's static showTrackInfo together with the
        // item.
        Audio220211.showTrackInfo(this.owner, this.item, result);
    }

    @Override
    public final void onError(String html, int code) {
        // Only codes -3 and -1 keep the returned html. All other codes are ignored. The
        // fall-through into the empty default is intended.
        switch (code) {
            case -3:
            case -1:
                this.owner.lastBadHtml = html;
            default:
        }
    }
}
