/*
 * Sets the owner's trackInfo fields from an AudioItem plus an optional TrackInfo, then replaces
 * dialog 3 with dialog 2.
 */
package com.mivorio.dev663676.app661982;

final class Audio187029$17 implements TrackInfoListener {
    final Audio187029    owner;
    final AudioItem item;
    
    Audio187029$17(Audio187029 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        Audio187029.resetTrackInfo(owner);
        this.owner.trackInfoTitle = this.item.title;
        // When TrackInfo is null, artist, album and year become empty strings; trackInfoShoutcast
        // is emptied in both cases.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // The views and the menu are refreshed only after all fields are set and showingTrackInfo
        // is true, and dialog 2 is shown last.
        Audio187029.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio187029.refreshTrackInfoMenu(this.owner);
        this.owner.showDialog(2);
    }
}
