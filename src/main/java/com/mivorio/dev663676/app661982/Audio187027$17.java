/*
 * Fills the owner's track info fields from an AudioItem and an optional TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev663676.app661982;

final class Audio187027$17 implements TrackInfoListener {
    final Audio187027    owner;
    final AudioItem item;
    
    Audio187027$17(Audio187027 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio187027.resetTrackInfo(owner);
        this.owner.infoTitle = this.item.title;
        // A null TrackInfo leaves artist, album and year as empty strings; the shoutcast field is
        // emptied in both cases.
        if (trackInfo != null) {
            this.owner.infoArtist = trackInfo.artist;
            this.owner.infoAlbum = trackInfo.album;
            this.owner.infoYear = trackInfo.year;
        }
        else {
            this.owner.infoArtist = "";
            this.owner.infoAlbum = "";
            this.owner.infoYear = "";
        }
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        // The views and the menu are refreshed only after every field is set and showingTrackInfo
        // is true, and dialog 2 is shown last.
        Audio187027.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio187027.refreshTrackInfoMenu(this.owner);
        this.owner.showDialog(2);
    }
}
