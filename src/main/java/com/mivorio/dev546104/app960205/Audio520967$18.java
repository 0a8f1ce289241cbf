package com.mivorio.dev546104.app960205;

final class Audio520967$18 implements Runnable
{
	final Audio520967 this$0;
	final AudioItem item;
	
	Audio520967$18 (final Audio520967 audio520967, final AudioItem audioitem)
	{
		this$0 = audio520967;
		item = audioitem;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public final void run ()
	{
		this$0.removeDialog(3);
		this$0.stopTrackInfoLookup();
		this$0.clearPendingItem();
		this$0.infoTitle = item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoYear = "";
		this$0.infoComment = "";
		this$0.infoDescription = item.description;
		this$0.resetTrackInfoScroll();
		this$0.trackInfoShown = true;
		this$0.showDialog(2);
	}
}
