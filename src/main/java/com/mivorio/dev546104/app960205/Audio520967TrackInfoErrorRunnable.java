/*
 * Closes dialog 3 on the Audio520967 owner, then shows a long toast with the
 * unable_to_get_track_info text, using the owner as Context.
 */
package com.mivorio.dev546104.app960205;

import android.widget.Toast;

final class Audio520967TrackInfoErrorRunnable implements Runnable
{
    final Audio520967 owner;
 
    Audio520967TrackInfoErrorRunnable (Audio520967 owner)
    {
		this.owner = owner;
	}
 
    @Override
	public final void run ()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
