package com.brametix.mastermuraibatuaudiotrack;

/**
 * Bound to one AudioItem. Track info for it is passed back to the owner.
 */
final class Audio220217$16
    implements TrackInfoRequest.TrackInfoListener
{

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        Audio220217.access$3300(owner, item, trackinfo);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 keep the response text
        if (i != -3 && i != -1)
        {
            return;
        }
        // Overwritten on each matching error, so only the latest text is kept.
        owner.lastBadHtml = s;
    }

    final Audio220217 owner;
    final AudioItem item;

    Audio220217$16(Audio220217 audio220217, AudioItem audioitem)
    {
        owner = audio220217;
        item = audioitem;
    }
}
