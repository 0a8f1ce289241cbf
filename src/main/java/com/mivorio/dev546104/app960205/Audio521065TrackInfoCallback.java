/*
 * Fills the track-info fields of an Audio521065 screen once a lookup for one AudioItem finishes,
 * then removes dialog 3 and shows dialog 2. The item supplies title and description, the TrackInfo
 * supplies artist, album and year, and the shoutcast field is always cleared. Both references are
 * fixed at construction.
 */
package com.mivorio.dev546104.app960205;

final class Audio521065TrackInfoCallback
	implements TrackInfoCallback
{
	Audio521065TrackInfoCallback(final Audio521065 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		// The fields are filled before resetTrackInfoScroll. A null trackInfo still shows the
		// dialog, with artist, album and year blank.
		audio.trackInfoTitle = this.item.title;
		if( trackInfo != null )
		{
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		}
		else
		{
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.clearPendingItem();
		audio.showDialog(2);
	}

	final Audio521065 audio;
	final AudioItem item;
}
