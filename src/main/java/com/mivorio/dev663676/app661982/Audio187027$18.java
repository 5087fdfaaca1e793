package com.mivorio.dev663676.app661982;

/**
 * Shows dialog 2 with only the item's title and description. All other track fields are empty
 * strings.
 */
final class Audio187027$18 implements Runnable {
    final Audio187027    this$0;
    final AudioItem item;
    
    Audio187027$18(Audio187027 o, AudioItem item1) {
        this.this$0 = o;
        this.item = item1;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio187027.resetTrackInfo(this$0);
        this.this$0.infoTitle = this.item.title;
        this.this$0.infoArtist = "";
        this.this$0.infoAlbum = "";
        this.this$0.infoYear = "";
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.item.description;
        Audio187027.updateTrackInfoViews(this.this$0);
        // The flag is set before refreshTrackInfoMenu runs.
        this.this$0.showingTrackInfo = true;
        Audio187027.refreshTrackInfoMenu(this.this$0);
        this.this$0.showDialog(2);
    }
}
