package com.mivorio.dev663676.app661982;

/**
 * Replaces dialog 3 with dialog 2, filled from trackInfo plus the item's title and description.
 */
final class Audio187027$17 implements TrackInfoListener {
    final Audio187027    this$0;
    final AudioItem item;
    
    Audio187027$17(Audio187027 o, AudioItem item1) {
        this.this$0 = o;
        this.item = item1;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio187027.resetTrackInfo(this$0);
        this.this$0.infoTitle = this.item.title;
        // A null trackInfo clears artist, album and year to empty strings rather than leaving
        // older values.
        if (trackInfo != null) {
            this.this$0.infoArtist = trackInfo.artist;
            this.this$0.infoAlbum = trackInfo.album;
            this.this$0.infoYear = trackInfo.year;
        }
        else {
            this.this$0.infoArtist = "";
            this.this$0.infoAlbum = "";
            this.this$0.infoYear = "";
        }
        this.this$0.infoShoutcast = "";
        this.this$0.infoDescription = this.item.description;
        Audio187027.updateTrackInfoViews(this.this$0);
        // The flag is set before refreshTrackInfoMenu runs.
        this.this$0.showingTrackInfo = true;
        Audio187027.refreshTrackInfoMenu(this.this$0);
        this.this$0.showDialog(2);
    }
}
