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
		audio.cancelOpeningTrackInfoLaucnher();
		// The fields are filled before buildTrackInfoText. A null trackInfo still shows the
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
		audio.buildTrackInfoText();
		audio.showingTrackInfo = true;
		audio.createTrackInfoDialog();
		audio.showDialog(2);
	}

	final Audio521065 audio;
	final AudioItem item;
}
