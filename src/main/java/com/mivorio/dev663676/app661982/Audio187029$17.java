package com.mivorio.dev663676.app661982;

/**
 * Replaces dialog 3 with dialog 2, filled from trackInfo plus the item's title and description.
 */
final class Audio187029$17 implements TrackInfoListener {
    final Audio187029    this$0;
    final AudioItem item;
    
    Audio187029$17(Audio187029 o, AudioItem item1) {
        this.this$0 = o;
        this.item = item1;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio187029.resetTrackInfo(this$0);
        this.this$0.trackInfoTitle = this.item.title;
        // A null trackInfo clears artist, album and year to empty strings rather than leaving
        // older values.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        Audio187029.updateTrackInfoViews(this.this$0);
        // The flag is set before refreshTrackInfoMenu runs.
        this.this$0.showingTrackInfo = true;
        Audio187029.refreshTrackInfoMenu(this.this$0);
        this.this$0.showDialog(2);
    }
}
