/*
 * Receives a TrackInfo callback for an AudioItem, fills an Audio521068's track-info fields, and
 * replaces dialog 3 with dialog 2; the title and description always come from the item, never from
 * the result.
 */
package com.mivorio.dev546104.app960205;

final class TrackInfoLoadListener implements TrackInfoCallback {
    final Audio521068 audio;
    final AudioItem item;

    TrackInfoLoadListener(Audio521068 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo result) {
        this.audio.removeDialog(3);
        audio.metadataTask = null;

        audio.trackInfoTitle = this.item.title;
        // A null result still shows the dialog, with artist, album and year set to empty strings
        // rather than left from an earlier track.
        if (result != null) {
            audio.trackInfoArtist = result.artist;
            audio.trackInfoAlbum = result.album;
            audio.trackInfoYear = result.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = this.item.description;

        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.trackInfoItem = null;
        audio.showDialog(2);
    }
}
