/*
 * Hands the outcome of a MetadataFetchTask for one AudioItem back to the owning Audio187029
 * activity.
 */
package com.mivorio.dev663676.app661982;

final class Audio187029$16 implements MetadataFetchTask.ResultListener {
    final Audio187029    owner;
    final AudioItem item;
    
    Audio187029$16(Audio187029 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onResult(final ListenerStats listenerStats) {
        // Stats from a successful fetch are passed to showTrackInfo along with the item that
        // started the fetch; the listener holds nothing else.
        this.owner.showTrackInfo(this.item, listenerStats);
    }
    
    @Override
    public final void onError(final String url, final int code) {
        // UNPARSABLE and NOT_A_STATS_PAGE keep the stream URL in lastBadHtml. UNREACHABLE and any
        // other code are ignored.
        switch (code) {
            case MetadataFetchTask.UNPARSABLE:
            case MetadataFetchTask.NOT_A_STATS_PAGE:
                this.owner.lastBadHtml = url;
                break;
            case MetadataFetchTask.UNREACHABLE:
                break;
        }
    }
}
