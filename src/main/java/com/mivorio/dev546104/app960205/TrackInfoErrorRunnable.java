/*
 * Removes dialog 3 from the owner activity and shows a long toast saying that the track info could
 * not be retrieved.
 */
package com.mivorio.dev546104.app960205;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

    final Audio521071 owner;

    TrackInfoErrorRunnable(Audio521071 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
