/*
 * Copies track info for one captured track into the owning Audio521079's track-info fields and
 * opens dialog 2. It first clears infoTask and pendingItem so the owner no longer treats the
 * lookup as running. It then resets the scroll offset so the dialog opens at its top.
 */
package com.mivorio.dev546104.app960205;

/**
 * Listener that shows the track info dialog once track info
 * for the current track is available.
 */
final class Audio521079TrackInfoCallback implements TrackInfoCallback
{
	final Audio521079 owner;
	final AudioItem currentTrack;

	Audio521079TrackInfoCallback(Audio521079 audio521079, AudioItem audiotrack)
	{
		owner = audio521079;
		currentTrack = audiotrack;
	}

	@Override
	public void onTrackInfo(TrackInfo info)
	{
		// Tell current activity to stop the progress dialog.
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = currentTrack.title;
		// A null info still shows the dialog, with empty artist, album and year rather than values
		// left from an earlier track.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		// Shoutcast text is always cleared here so text from a previous stream is not shown.
		owner.trackInfoShoutcast = "";
		// The description always comes from the captured track, never from the fetched info.
		owner.trackInfoDescription = currentTrack.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
