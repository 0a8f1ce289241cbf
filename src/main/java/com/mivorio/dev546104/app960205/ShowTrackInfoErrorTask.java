/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev546104.app960205;

import android.widget.Toast;

final class ShowTrackInfoErrorTask implements Runnable 
{
	ShowTrackInfoErrorTask(final Audio521065 audio)
	{
		this.audio = audio;
	}
	
	@Override
	public final void run()
	{
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio521065 audio;
}
