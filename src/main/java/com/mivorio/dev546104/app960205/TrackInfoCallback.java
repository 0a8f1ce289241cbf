package com.mivorio.dev546104.app960205;

/** Receives the tags found for a track; null when none could be read. */
interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
