/*
 * Fills the owner's track info fields from a TrackInfo lookup for one item, then refreshes the
 * views and menu and shows dialog 2.
 */
package com.mivorio.dev663676.app661982;

final class Audio187030$17 implements TrackInfoListener
{
Audio187030$17(Audio187030 owner, AudioItem item)
{
this.owner = owner;
this.item = item;

}

@Override public final void onTrackInfo(TrackInfo info)
{
owner.removeDialog(3);
Audio187030.resetTrackInfoState(owner);
owner.trackInfoTitle = item.title;
// A null result leaves artist, album and year as empty strings rather than null.
if (info != null)
	{
	owner.trackInfoArtist = info.artist;
	owner.trackInfoAlbum = info.album;
	owner.trackInfoYear = info.year;
	}
else
	{
	owner.trackInfoArtist = "";
	owner.trackInfoAlbum = "";
	owner.trackInfoYear = "";
	}
owner.trackInfoShoutcast = "";
owner.trackInfoDescription = item.description;
Audio187030.updateTrackInfoViews(owner);
owner.showingTrackInfo = true;

// Notify the user
Audio187030.refreshTrackInfoMenu(owner);
owner.showDialog(2);
}

final AudioItem item;

final Audio187030 owner;
}
