/*
 * Fallback for a track info lookup that gave nothing usable. It runs as a Runnable, ends the
 * lookup by clearing the owner's infoTask and pendingItem, and then fills the owner's track-info
 * fields from the captured AudioItem alone.
 */
package com.mivorio.dev546104.app960205;

final class Audio521079TrackInfoFallback implements Runnable
{
	final Audio521079 owner;
	final AudioItem currentTrack;

	Audio521079TrackInfoFallback(Audio521079 audio521079, AudioItem audiotrack)
	{
		owner = audio521079;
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
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.pendingItem = null;
		owner.trackInfoTitle = currentTrack.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = currentTrack.description;
		// Reset to 0 so the dialog opens at its top, whatever offset an earlier track left behind.
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
