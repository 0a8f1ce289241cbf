/*
 * Removes dialog 3 from an Audio521068, then shows the unable_to_get_track_info string as a long
 * toast on it.
 */
package com.mivorio.dev546104.app960205;

import android.widget.Toast;

final class TrackInfoFailedRunnable implements Runnable {
    final Audio521068 audio;

    TrackInfoFailedRunnable(Audio521068 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        this.audio.removeDialog(3);
        // Dialog 3 is removed first.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
