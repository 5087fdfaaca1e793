/*
 * Shows the track dialog using only the item's own title and description, with artist, album, year
 * and shoutcast text blanked, after closing the progress dialog and stopping the track-info load;
 * it mirrors the null-result path of Audio187034$17.
 */
package com.mivorio.dev663676.app661982;

/** Shows the track dialog without fetched track info. */
final class Audio187034$18 implements Runnable {
	Audio187034$18(Audio187034 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run() {
		outer.removeDialog(Audio187034.D_GETTING_TRACK_INFO);
		outer.stopLoadingTrackInfo();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfo();

		outer.showingTrackInfo = true;
		outer.updateRefreshButton();
		outer.showDialog(Audio187034.D_TRACK_INFO);
	}

	private final Audio187034 outer;
	private final AudioItem item;
}
