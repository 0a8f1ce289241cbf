package com.mivorio.dev546104.app960205;

/**
 * Fills the owner's track info fields from the metadata, then shows the dialog.
 */
final class TrackInfoDialogCallback implements TrackInfoCallback
{
	final Audio521097 owner;
	final AudioItem item;
	
	TrackInfoDialogCallback(Audio521097 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo metadata)
	{
		// 3: the "getting track info" dialog, 2: the track info dialog
		owner.removeDialog(3);
	    // The lookup is dropped here and the pending item only once everything is set for dialog 2.
	    owner.metadataTask = null;
		owner.trackInfoTitle = item.title;
		if (metadata != null)
		{
			owner.trackInfoArtist = metadata.artist;
			owner.trackInfoAlbum = metadata.album;
			owner.trackInfoYear = metadata.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.pendingTrackInfoItem = null;
	    // Every field is set before this call, so the dialog opens with current values.
	    owner.showDialog(2);
	}
}
