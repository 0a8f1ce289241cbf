/*
 * Sends a metadata fetch result to audio.showTrackInfo with the stored item. On error it records
 * the URL in lastBadHtml only for codes -3 and -1.
 */
package com.mivorio.dev546104.app960205;

final class TrackPathCallback implements MetadataFetchTask.PlayerListener
{
	TrackPathCallback(final Audio521065 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onResult(ShoutcastInfo info)
	{
		audio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		boolean hasBadHtml = false;
		switch(errorCode)
		{
			// Any other code leaves lastBadHtml unchanged.
			case -3:
			case -1:
				hasBadHtml = true;
				break;
		}
		if( hasBadHtml )
			audio.lastBadHtml = url;
	}

	final Audio521065 audio;
	final AudioItem item;
}
