package com.mivorio.dev546104.app960205;

import android.widget.Toast;

final class Audio520967$19 implements Runnable
{
    final Audio520967 this$0;
 
    Audio520967$19 (Audio520967 audio520967)
    {
		this$0 = audio520967;
	}
 
    @Override
	public final void run ()
	{
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
