/*
 * Runnable that closes dialog 3, stops any pending track lookup, and opens dialog 2 showing only
 * the item's title and description.
 */
package com.mivorio.dev546104.app960205;

final class ShowTrackDialogTask implements Runnable 
{
	ShowTrackDialogTask(final Audio521065 audio, final AudioItem item)
	{
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		audio.stopTrackInfoLookup();
		audio.clearPendingItem();
		audio.trackInfoTitle = this.item.title;
		// The other info fields are cleared so values from an earlier lookup are not shown with
		// this item.
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = this.item.description;
		audio.resetTrackInfoScroll();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}

	final Audio521065 audio;
	final AudioItem item;
}
