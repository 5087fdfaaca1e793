/*
 * Fills the outer screen's track-info fields when a track-info lookup completes, then shows the
 * track dialog. The progress dialog is removed and loading stopped first. A null result keeps the
 * item's own title and description and blanks artist, album and year. showingTrackInfo is set
 * before updateRefreshButton runs.
 */
package com.mivorio.dev663676.app661982;

/** Handles notification when track info has been loaded. */
final class Audio187034$17 implements TrackInfoListener {
	Audio187034$17(Audio187034 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		outer.removeDialog(Audio187034.D_GETTING_TRACK_INFO);
		outer.stopLoadingTrackInfo();
		if (info != null) {
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
		} else {
			outer.trackInfoTitle = item.title;
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
			outer.trackInfoShoutcast = "";
			outer.trackInfoDescription = item.description;
		}
		outer.updateTrackInfo();

		outer.showingTrackInfo = true;
		outer.updateRefreshButton();
		outer.showDialog(Audio187034.D_TRACK_INFO);
	}

	private final Audio187034 outer;
	private final AudioItem item;
}
