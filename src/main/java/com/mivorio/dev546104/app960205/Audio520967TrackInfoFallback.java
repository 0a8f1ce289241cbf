/*
 * Shows dialog 2 for an item that has no lookup data. It closes dialog 3, stops the lookup, clears
 * the pending item and fills only title and description from the item.
 */
package com.mivorio.dev546104.app960205;

final class Audio520967TrackInfoFallback implements Runnable
{
	final Audio520967 owner;
	final AudioItem item;
	
	Audio520967TrackInfoFallback (final Audio520967 owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run ()
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.clearPendingItem();
		owner.infoTitle = item.title;
		// Artist, album, year and shoutcast are emptied so no values from an earlier track remain.
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoYear = "";
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.trackInfoShown = true;
		owner.showDialog(2);
	}
}
