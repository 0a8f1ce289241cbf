/*
 * The base of info results. Every getter answers null here, so a subclass such as TrackInfo or
 * ShoutcastInfo overrides only the ones it can fill, and readers must check each answer for null.
 */
package com.mivorio.dev546104.app960205;

/** What an info task found about a track. A result without tags answers null to each getter. */
abstract class InfoResult {
    /** The result of a track without tags: the same object as TrackInfo.empty(). */
    static InfoResult empty() {
        return TrackInfo.empty();
    }

    String getTitle() {
        return null;
    }

    String getArtist() {
        return null;
    }

    String getAlbum() {
        return null;
    }

    String getYear() {
        return null;
    }

    String getComment() {
        return null;
    }
}
