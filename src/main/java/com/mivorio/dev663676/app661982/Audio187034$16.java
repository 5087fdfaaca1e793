package com.mivorio.dev663676.app661982;

/** Receives the result of fetching metadata for an audio item. */
final class Audio187034$16 implements MetadataFetchTask.ResultListener {

	final AudioItem item;

	Audio187034$16(Audio187034 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onResult(ListenerStats metadata) {
		outer.showTrackInfo(item, metadata);
	}

	@Override
	public final void onError(String shoutcastData, int statusCode) {
		// Only status codes -3 and -1 keep the returned text in lastBadHtml. Any other error code
		// is ignored.
		switch (statusCode) {
			case -3:
				outer.lastBadHtml = shoutcastData;
				break;
			case -1:
				outer.lastBadHtml = shoutcastData;
				break;
		}
	}

	private final Audio187034 outer;

}
