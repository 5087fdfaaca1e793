package com.mivorio.dev663676.app661982;

/**
 * This is the result listener for a listener-stats fetch; success shows track info for the item on
 * the owner.
 */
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

@Override public final void onError(String result, int status)
{
// Keep the response text only for these two error codes
if (status == -3 || status == -1)
	{
	// Other error codes leave lastBadHtml unchanged.
	owner.lastBadHtml = result;
	}
}

final AudioItem item;

final Audio187030 owner;
}
