package com.mivorio.dev663676.app661982;

/**
 * Receives the metadata fetch outcome for item. Success shows track info together with the
 * listener stats.
 */
final class Audio187029$16 implements MetadataFetchTask.ResultListener {
    final Audio187029    this$0;
    final AudioItem item;
    
    Audio187029$16(Audio187029 o, AudioItem item1) {
        this.this$0 = o;
        this.item = item1;
    }
    
    @Override
    public final void onResult(final ListenerStats listenerStats) {
        this.this$0.showTrackInfo(this.item, listenerStats);
    }
    
    @Override
    public final void onError(final String slastBadHtml, final int n) {
        // Codes -3 and -1 keep the error text in lastBadHtml. Code -2 and any other code are
        // ignored.
        switch (n) {
            case -3:
            case -1:
                this.this$0.lastBadHtml = slastBadHtml;
                break;
            case -2:
                break;
        }
    }
}
