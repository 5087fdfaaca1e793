/*
 * Presents the item's own title and description as track info, with artist, album, year and
 * shoutcast left empty, swapping dialog 3 for dialog 2.
 */
package com.mivorio.dev663676.app661982;

final class Audio187029$18 implements Runnable {
    final Audio187029    owner;
    final AudioItem item;
    
    Audio187029$18(Audio187029 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio187029.resetTrackInfo(owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // All fields are in place before the views and menu refresh, and dialog 2 opens last.
        Audio187029.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio187029.refreshTrackInfoMenu(this.owner);
        this.owner.showDialog(2);
    }
}
