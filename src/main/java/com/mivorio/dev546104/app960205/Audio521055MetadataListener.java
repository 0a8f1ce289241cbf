/*
 * Passes a metadata fetch outcome to its Audio521055 owner. A result goes to showTrackInfo with
 * the stored item. An error changes only lastBadHtml, where a later kept URL overwrites an earlier
 * one.
 */
package com.mivorio.dev546104.app960205;

/**
 * Holds the owner and the item this fetch was started for, so the result is applied to that item.
 */
final class Audio521055MetadataListener implements MetadataFetchTask.PlayerListener {
	final Audio521055 owner;
	final AudioItem item;
	
	Audio521055MetadataListener(Audio521055 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onError(String url, int code) {
		// only the codes -3 and -1 keep their URL
		switch (code) {
		case -3:
			owner.lastBadHtml = url;
			break;
		case -1:
			owner.lastBadHtml = url;
			break;
		default:
			break;
		}
	}
	
	@Override
	public final void onResult(ShoutcastInfo result) {
		owner.showTrackInfo(item, result);
	}
}
