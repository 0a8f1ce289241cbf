package com.mivorio.dev546104.app960205;

final class Audio521055$18 implements Runnable {
	final Audio521055 owner;
	final AudioItem item;
	
	Audio521055$18(Audio521055 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio521055.access$5300(owner);
		Audio521055.access$5500(owner);
		// Only title and description come from the item; the other fields are emptied before
		// dialog 2 is shown.
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = ""; 
		owner.trackInfoAlbum = ""; 
		owner.trackInfoYear = ""; 
		owner.trackInfoShoutcast = ""; 
		owner.trackInfoDescription = item.description;
		Audio521055.access$5100(owner);
	    owner.showingTrackInfo = true;
	    owner.showDialog(2);
	}
}
