package com.mivorio.dev546104.app960205;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class AudioService extends Service {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    /**
     * Called by the PlaylistManagers on their worker thread with a playlist that LOAD has read.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        // issue 5
    }

    /**
     * Called by the PlaylistManagers on their worker thread with the playlist as it was before
     * EXPAND replaced it.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        // issue 5
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
