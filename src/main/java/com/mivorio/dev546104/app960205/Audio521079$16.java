package com.mivorio.dev546104.app960205;

/**
 * Create listener to respond when MetadataFetchTask has
 * info about the currently playing track.
 */
final class Audio521079$16 implements MetadataFetchTask.PlayerListener
{
	final Audio521079 this$0;
	final AudioItem currentTrack;

	Audio521079$16(Audio521079 audio521079, AudioItem audiotrack)
	{
		this$0 = audio521079;
		currentTrack = audiotrack;
	}

	@Override
	public void onResult(ShoutcastInfo shoutcastinfo)
	{
		this$0.showTrackInfo(currentTrack, shoutcastinfo);
	}

	@Override
	public void onError(String s, int i)
	{
		// Only codes -3 and -1 store the text in lastBadHtml; any other code leaves the previous
		// value in place.
		if (-3 == i || -1 == i)
			this$0.lastBadHtml = s;
	}
}
