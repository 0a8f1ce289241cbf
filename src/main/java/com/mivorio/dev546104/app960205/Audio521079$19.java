package com.mivorio.dev546104.app960205;

import android.widget.Toast;

final class Audio521079$19 implements Runnable
{
	final Audio521079 this$0;

	Audio521079$19(Audio521079 audio521079)
	{
		this$0 = audio521079;
	}

	/**
	 * Removes dialog 3 and shows a long toast; no track info dialog is opened on this path.
	 */
	@Override
	public void run()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
