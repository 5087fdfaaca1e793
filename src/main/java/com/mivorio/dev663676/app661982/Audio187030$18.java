/*
 * Fills the owner's track info with the item's title and description and empty artist, album and
 * year fields, then shows dialog 2 as the lookup listener does.
 */
package com.mivorio.dev663676.app661982;

final class Audio187030$18 implements Runnable
{
Audio187030$18(Audio187030 owner, AudioItem item)
{
this.owner = owner;
this.item = item;

}

@Override public final void run()
{
owner.removeDialog(3);
Audio187030.resetTrackInfoState(owner);
owner.trackInfoTitle = item.title;
owner.trackInfoArtist = "";
owner.trackInfoAlbum = "";
owner.trackInfoYear = "";
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
Audio187030.updateTrackInfoViews(owner);
// Notify the user
owner.showingTrackInfo = true;
Audio187030.refreshTrackInfoMenu(owner);
owner.showDialog(2);
}

final AudioItem item;

final Audio187030 owner;
}
