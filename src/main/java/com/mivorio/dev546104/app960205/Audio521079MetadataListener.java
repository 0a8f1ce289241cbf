/*
 * Relays the outcome of a metadata fetch for one track back to the owning Audio521079. The owner
 * and the track are fixed at construction, so each fetch needs its own listener. A result reaches
 * showTrackInfo together with that track, and some errors record the url in lastBadHtml.
 */
package com.mivorio.dev546104.app960205;

/**
 * Create listener to respond when MetadataFetchTask has
 * info about the currently playing track.
 */
final class Audio521079MetadataListener implements MetadataFetchTask.PlayerListener
{
	final Audio521079 owner;
	final AudioItem currentTrack;

	Audio521079MetadataListener(Audio521079 audio521079, AudioItem audiotrack)
	{
		owner = audio521079;
		currentTrack = audiotrack;
	}

	@Override
	public void onResult(ShoutcastInfo shoutcastinfo)
	{
		owner.showTrackInfo(currentTrack, shoutcastinfo);
	}

	@Override
	public void onError(String url, int code)
	{
		// Only codes -3 and -1 store the URL in lastBadHtml; any other code leaves the previous
		// value in place.
		if (-3 == code || -1 == code)
			owner.lastBadHtml = url;
	}
}
