package com.mivorio.dev546104.app960205;

/**
 * Receives the metadata lookup result for one audio item.
 */
final class Audio520967$16 implements MetadataFetchTask.PlayerListener
{
    final Audio520967 this$0;
    final AudioItem item;
 
    Audio520967$16 (Audio520967 audio520967, AudioItem audioitem)
    {
        this$0 = audio520967;
        item = audioitem;
    }
 
	@Override
	public final void onError (String onResolveErrorMetadataURL, int onResolveErrorResponseCode)
	{
		switch (onResolveErrorResponseCode)
		{
			// Only codes -1 and -3 keep the failing URL in metadataUrl; any other code is ignored.
			case -1:
			case -3:
				this$0.metadataUrl = onResolveErrorMetadataURL;
				break;
		}
	}
 
	@Override
	public final void onResult (ShoutcastInfo onResolvedSi)
	{
		this$0.showTrackInfo(item, onResolvedSi);
	}
}
