package com.brametix.mastermuraibatuaudiotrack;

/**
 * This listener is bound to one item and forwards the loaded result together with that item.
 */
final class Audio220210$16 implements MetadataFetchTask.Listener {
    final Audio220210 this$0;
    final AudioItem val$a;

    Audio220210$16(Audio220210 audio, AudioItem item) {
        this.this$0 = audio;
        this.val$a = item;
    }

    @Override
    public final void onLoaded(LoadResult result) {
        Audio220210.access$3300(this.this$0, this.val$a, result);
    }

    @Override
    public final void onResponse(String html, int code) {
        // Only codes -3 and -1 keep the HTML in lastHtml. Every other code is ignored.
        switch(code) {
            case -3: 
            case -1: {
                this.this$0.lastHtml = html;
                return;
            }
            default: {
                return;
            }
        }
    }
}
