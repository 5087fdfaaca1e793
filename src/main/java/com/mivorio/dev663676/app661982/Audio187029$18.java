package com.mivorio.dev663676.app661982;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are empty
 * strings.
 */
final class Audio187029$18 implements Runnable {
    final Audio187029    this$0;
    final AudioItem item;
    
    Audio187029$18(Audio187029 o, AudioItem item1) {
        this.this$0 = o;
        this.item = item1;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio187029.resetTrackInfo(this$0);
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio187029.updateTrackInfoViews(this.this$0);
        // The flag is set before refreshTrackInfoMenu runs.
        this.this$0.showingTrackInfo = true;
        Audio187029.refreshTrackInfoMenu(this.this$0);
        this.this$0.showDialog(2);
    }
}
