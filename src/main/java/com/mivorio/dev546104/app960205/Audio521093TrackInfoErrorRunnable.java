/*
 * When run, removes dialog 3 from owner and shows a long toast that the track info could not be
 * got, leaving owner's track info fields as they were.
 */
package com.mivorio.dev546104.app960205;

import android.widget.Toast;

final class Audio521093TrackInfoErrorRunnable implements Runnable {
    final Audio521093 owner;

    Audio521093TrackInfoErrorRunnable(Audio521093 audio) {
        owner = audio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
