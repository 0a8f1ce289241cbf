package com.mivorio.dev546104.app960205;

final class Audio520967$17 implements TrackInfoCallback
{
    final Audio520967 this$0;
    final AudioItem item;
 
    Audio520967$17 (Audio520967 audio520967, AudioItem audioitem)
    {
        this$0 = audio520967;
        item = audioitem;
    }
 
    /**
     * Fills the track info fields from the lookup result and then shows dialog 2. A null result
     * leaves artist, album and year blank. Title and description always come from the item.
     */
    @Override
	public final void onTrackInfo (TrackInfo onTrackInfoReceivedTi)
	{
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.infoTitle = item.title;
		if (onTrackInfoReceivedTi != null)
		{
			this$0.infoArtist = onTrackInfoReceivedTi.artist;
			this$0.infoAlbum = onTrackInfoReceivedTi.album;
			this$0.infoYear = onTrackInfoReceivedTi.year;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoYear = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		this$0.resetTrackInfoScroll();
		// Set before showDialog so dialog creation sees the info as shown.
		this$0.trackInfoShown = true;
		this$0.clearPendingItem();
		this$0.showDialog(2);
	}
}
