/*
 * Routes a metadata fetch outcome back to its Audio520967 owner. A result goes to showTrackInfo
 * along with the item this listener was built for. An error can only change metadataUrl, and a
 * later kept URL overwrites an earlier one.
 */
package com.mivorio.dev546104.app960205;

/**
 * Receives the metadata lookup result for one audio item.
 */
final class Audio520967MetadataListener implements MetadataFetchTask.PlayerListener
{
    final Audio520967 owner;
    final AudioItem item;
 
    Audio520967MetadataListener (Audio520967 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
 
	@Override
	public final void onError (String url, int code)
	{
		switch (code)
		{
			// Only codes -1 and -3 keep the failing URL in metadataUrl; any other code is ignored.
			case -1:
			case -3:
				owner.metadataUrl = url;
				break;
		}
	}
 
	@Override
	public final void onResult (ShoutcastInfo result)
	{
		owner.showTrackInfo(item, result);
	}
}
