/*
 * Applies a finished track info lookup to the Audio520967 owner. It closes dialog 3, stops the
 * lookup, fills the info fields from the item and the result, and then shows dialog 2.
 */
package com.mivorio.dev546104.app960205;

final class Audio520967TrackInfoCallback implements TrackInfoCallback
{
    final Audio520967 owner;
    final AudioItem item;
 
    Audio520967TrackInfoCallback (Audio520967 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
 
    /**
     * Fills the track info fields from the lookup result and then shows dialog 2. A null result
     * leaves artist, album and year blank. Title and description always come from the item.
     */
    @Override
	public final void onTrackInfo (TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.stopTrackInfoLookup();
		owner.infoTitle = item.title;
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoYear = trackInfo.year;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoYear = "";
		}
		// The shoutcast field is emptied on both branches, so no earlier stream text remains.
		owner.infoShoutcast = "";
		owner.infoDescription = item.description;
		// The scroll is reset before dialog 2 is shown.
		owner.resetTrackInfoScroll();
		// Set before showDialog so dialog creation sees the info as shown.
		owner.trackInfoShown = true;
		owner.clearPendingItem();
		owner.showDialog(2);
	}
}
