package com.mivorio.dev546104.app960205;

/**
 * Listener that shows the track info dialog once track info
 * for the current track is available.
 */
final class Audio521079$17 implements TrackInfoCallback
{
	final Audio521079 this$0;
	final AudioItem currentTrack;

	Audio521079$17(Audio521079 audio521079, AudioItem audiotrack)
	{
		this$0 = audio521079;
		currentTrack = audiotrack;
	}

	@Override
	public void onTrackInfo(TrackInfo info3)
	{
		// Tell current activity to stop the progress dialog.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.trackInfoTitle = currentTrack.title;
		// A null info still shows the dialog, with empty artist, album and year rather than values
		// left from an earlier track.
		if (info3 != null)
		{
			this$0.trackInfoArtist = info3.artist;
			this$0.trackInfoAlbum = info3.album;
			this$0.trackInfoYear = info3.year;
		} else
		{
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Shoutcast text is always cleared here so text from a previous stream is not shown.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = currentTrack.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.pendingItem = null;
		this$0.showDialog(2);
	}
}
