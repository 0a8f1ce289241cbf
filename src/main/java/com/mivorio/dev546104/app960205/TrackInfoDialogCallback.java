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
	public final void onTrackInfo(TrackMetadata metadata)
	{
		// 3: the "getting track info" dialog, 2: the track info dialog
		owner.removeDialog(3);
	    // The dialog activity is cleared, then set back to the owner before dialog 2 is shown.
	    owner.clearDialogActivity();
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
		owner.showTrackInfoDialog();
	    owner.showingTrackInfo = true;
	    owner.setDialogActivity(owner);
	    // Every field is set before this call, so the dialog opens with current values.
	    owner.showDialog(2);
	}
}
