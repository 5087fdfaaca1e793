/*
 * Shows the item's own title and description as track info, with artist, album, year and shoutcast
 * left empty, replacing dialog 3 with dialog 2.
 */
package com.mivorio.dev663676.app661982;

final class Audio187027$18 implements Runnable {
    final Audio187027    owner;
    final AudioItem item;
    
    Audio187027$18(Audio187027 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        Audio187027.resetTrackInfo(owner);
        this.owner.infoTitle = this.item.title;
        this.owner.infoArtist = "";
        this.owner.infoAlbum = "";
        this.owner.infoYear = "";
        this.owner.infoShoutcast = "";
        this.owner.infoDescription = this.item.description;
        // All fields are set before the views and menu refresh, and dialog 2 opens last.
        Audio187027.updateTrackInfoViews(this.owner);
        this.owner.showingTrackInfo = true;
        Audio187027.refreshTrackInfoMenu(this.owner);
        this.owner.showDialog(2);
    }
}
