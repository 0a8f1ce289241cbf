/*
 * Error end of a track info lookup. Posted as a Runnable, it tells the user on the owning
 * Audio521079 that the lookup failed, and it leaves all of the owner's track-info fields
 * untouched.
 */
package com.mivorio.dev546104.app960205;

import android.widget.Toast;

final class Audio521079TrackInfoErrorRunnable implements Runnable
{
	final Audio521079 owner;

	Audio521079TrackInfoErrorRunnable(Audio521079 audio521079)
	{
		owner = audio521079;
	}

	/**
	 * Removes dialog 3 and shows a long toast; no track info dialog is opened on this path.
	 */
	@Override
	public void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
