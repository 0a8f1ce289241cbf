/*
 * Closes dialog 3 on the owner activity, then shows a long toast saying the track information
 * could not be fetched.
 */
package com.mivorio.dev546104.app960205;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Audio521097 owner;
	
	UnableToGetTrackInfoRunnable(Audio521097 owner)
	{
		this.owner = owner;
	}
	
	@Override
	public final void run ()
	{
		// 3: the "getting track info" dialog
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
