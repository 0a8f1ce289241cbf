/*
 * Closes dialog 3 on the Audio521044 owner and shows a long toast with the
 * unable_to_get_track_info text, with the owner serving as Context.
 */
package com.mivorio.dev546104.app960205;

import android.widget.Toast;

final class Audio521044TrackInfoErrorRunnable implements Runnable {
	final Audio521044 owner;
	
	Audio521044TrackInfoErrorRunnable(Audio521044 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		// Dialog 3 is removed first so it is not left open behind the toast.
		owner.removeDialog(3);
	    Toast.makeText(owner, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
