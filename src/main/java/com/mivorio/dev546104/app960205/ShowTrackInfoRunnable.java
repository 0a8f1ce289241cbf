/*
 * Fills an Audio521068's track-info fields from an AudioItem's title and description alone,
 * blanking artist, album, year and Shoutcast text, then replaces dialog 3 with dialog 2 and resets
 * its scroll to the top.
 */
package com.mivorio.dev546104.app960205;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio521068 audio;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio521068 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run() {
        audio.removeDialog(3);
        // The metadata task and track-info item are cleared before the fields are refilled.
        audio.metadataTask = null;
        audio.trackInfoItem = null;

        audio.trackInfoTitle = this.item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
