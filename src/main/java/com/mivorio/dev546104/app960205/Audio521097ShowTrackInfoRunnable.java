/*
 * When run once, it drops owner's metadataTask and pendingTrackInfoItem and copies the item's
 * title and description into owner's track info fields. It then marks the info as showing and
 * opens the dialog with its scroll at the top.
 */
package com.mivorio.dev546104.app960205;

/**
 * Shows the track info dialog using only the item's title and description, with no metadata
 * lookup.
 */
final class Audio521097ShowTrackInfoRunnable implements Runnable
{
	final Audio521097 owner;
	final AudioItem item;
	
	Audio521097ShowTrackInfoRunnable(Audio521097 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		// 3: the "getting track info" dialog, 2: the track info dialog
		owner.removeDialog(3);
	    // With these two cleared, owner no longer holds a running lookup or an item waiting for
	    // one.
	    owner.metadataTask = null;
	    owner.pendingTrackInfoItem = null;
		owner.trackInfoTitle = item.title;
		// These fields are cleared so values from an earlier track do not appear.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The dialog's text starts at the top instead of where an earlier track left it.
		owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
