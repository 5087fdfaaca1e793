/*
 * Hands a MetadataFetchTask result for one item to the owner, or stores the failing URL in the
 * owner for two error codes.
 */
package com.mivorio.dev663676.app661982;

final class Audio187030$16 implements MetadataFetchTask.ResultListener
{
Audio187030$16(Audio187030 owner, AudioItem item)
{
this.owner = owner;
this.item = item;

}

@Override public final void onResult(ListenerStats result)
{
owner.showTrackInfo(item, result);
}

@Override public final void onError(String url, int status)
{
// Keep the stream URL only for the unparsable and not-a-stats-page codes
if (status == MetadataFetchTask.UNPARSABLE || status == MetadataFetchTask.NOT_A_STATS_PAGE)
	{
	owner.lastBadHtml = url;
	}
}

final AudioItem item;

final Audio187030 owner;
}
