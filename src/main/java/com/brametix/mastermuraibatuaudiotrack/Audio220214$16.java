package com.brametix.mastermuraibatuaudiotrack;

/**
 * Passes metadata results for one item back to the activity.
 */
final class Audio220214$16 implements MetadataFetchTask.ItemCallback {

    final Audio220214 this$0;
    final AudioItem val$item;

    @Override
    public final void onLoaded(LoadResult loadresult)
    {
        this$0.showTrackInfo(val$item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the raw text in lastBadHtml; other error codes are ignored.
        if (i == -3 || i == -1)
        {
            this$0.lastBadHtml = s;
        }
    }

    Audio220214$16(Audio220214 audio220214, AudioItem audioitem)
    {
        this$0 = audio220214;
        val$item = audioitem;
    }
}
