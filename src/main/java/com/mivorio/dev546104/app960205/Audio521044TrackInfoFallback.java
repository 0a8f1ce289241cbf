/*
 * Shows dialog 2 for the Audio521044 owner's item when there is no lookup data. Before that it
 * removes dialog 3 and clears currentInfoTask and pendingItem.
 */
package com.mivorio.dev546104.app960205;

final class Audio521044TrackInfoFallback implements Runnable {
	final Audio521044 owner;
	final AudioItem item;
	
	Audio521044TrackInfoFallback(Audio521044 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.currentInfoTask = null;
		owner.pendingItem = null;
		// Only title and description come from the item; the other fields are emptied before
		// dialog 2 is shown.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; 
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = ""; 
		owner.trackInfoShoutcast = ""; 
		owner.trackInfoDescription = item.description;
		// The scroll starts at 0 and showingTrackInfo is set before showDialog(2), the same order
		// as in the callback path.
		owner.trackInfoScrollY = 0;
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
