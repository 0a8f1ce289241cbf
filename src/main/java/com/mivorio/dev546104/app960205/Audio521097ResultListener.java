package com.mivorio.dev546104.app960205;

/**
 * Forwards fetch results to the owner for display.
 */
final class Audio521097ResultListener implements MetadataFetchTask.PlayerListener
{
	final Audio521097 owner;
	final AudioItem item;
	
	Audio521097ResultListener(Audio521097 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo result)
	{
		owner.showTrackInfo(item, result);
	}

	@Override
	public final void onError(String url, int code)
	{
		switch(code)
		{
		// Only these two codes keep the URL in lastBadHtml. All other codes are dropped.
		case -3:
		case -1:
			owner.lastBadHtml = url;
			break;
		}
	}
}
