package com.mivorio.dev546104.app960205;

final class Audio521079$18 implements Runnable
{
	final Audio521079 this$0;
	final AudioItem currentTrack;

	Audio521079$18(Audio521079 audio521079, AudioItem audiotrack)
	{
		this$0 = audio521079;
		currentTrack = audiotrack;
	}

	/**
	 * Shows the track info dialog with only the track's title and description; the other fields
	 * are cleared so values from an earlier track do not appear.
	 */
	@Override
	public void run()
	{
		// Tell current activity to stop the progress dialog.
		this$0.removeDialog(3);
		this$0.infoTask = null;
		this$0.pendingItem = null;
		this$0.trackInfoTitle = currentTrack.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = currentTrack.description;
		this$0.trackInfoScrollY = 0;
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
