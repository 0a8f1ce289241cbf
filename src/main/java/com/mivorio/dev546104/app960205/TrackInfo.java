/*
 * Holds a track's title, artist, album, year and description and hands them out through
 * InfoResult's getters. Description is never set by the constructor, so it starts null and is
 * filled only by writing the field.
 */
package com.mivorio.dev546104.app960205;

/** The tags of a track file; any of them may be null. */
class TrackInfo extends InfoResult {
    /**
     * Every call to empty() returns this one instance, so all four tags read null until a field is
     * assigned.
     */
    private static final TrackInfo EMPTY = new TrackInfo(null, null, null, null);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;

    TrackInfo(String title, String artist, String album, String year) {
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /** A track without tags; compared by identity. */
    static TrackInfo empty() {
        return EMPTY;
    }

    @Override
    String getTitle() {
        return title;
    }

    @Override
    String getArtist() {
        return artist;
    }

    @Override
    String getAlbum() {
        return album;
    }

    @Override
    String getYear() {
        return year;
    }

    @Override
    String getComment() {
        // The comment getter reads the description field, which no constructor argument sets.
        return description;
    }
}
