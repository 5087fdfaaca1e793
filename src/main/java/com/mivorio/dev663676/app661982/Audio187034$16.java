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
	public final void onError(String url, int statusCode) {
		// Only UNPARSABLE and NOT_A_STATS_PAGE keep the URL in lastBadHtml. Any other error code
		// is ignored.
		switch (statusCode) {
			case MetadataFetchTask.UNPARSABLE:
				outer.lastBadHtml = url;
				break;
			case MetadataFetchTask.NOT_A_STATS_PAGE:
				outer.lastBadHtml = url;
				break;
		}
	}

	private final Audio187034 outer;

}
