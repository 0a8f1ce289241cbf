/*
 * Parses one comma-separated SHOUTcast status line into listener counts, on-air status, bitrate
 * and song title. A single shared instance stands for "no data", and callers test for it with ==
 * rather than by its field values.
 */
package com.mivorio.dev546104.app960205;

/** A live stream's state as its SHOUTcast v1 status page tells it. */
class ShoutcastInfo extends InfoResult {
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

    /** Non-zero when the stream is on the air. */
    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    private ShoutcastInfo() {
    }

    /**
     * Reads a status line: currentListeners,status,peakListeners,maxListeners,uniqueListeners,
     * bitrate,song title. The title is the rest of the line and may hold commas.
     */
    ShoutcastInfo(String line) {
        // The limit of 7 stops splitting after the sixth comma, so a title like "a, b" stays whole
        // in values[6]. A line with fewer than six commas gives fewer than seven parts and is
        // rejected.
        String[] values = line.split(",", 7);
        if (values.length < 7) {
            throw new IllegalArgumentException("Not a SHOUTcast status line: " + line);
        }
        // A count that is not numeric makes Integer.parseInt throw NumberFormatException. For
        // "12,1,30,100,9,128,Hits" this gives current 12, status 1, peak 30, max 100, unique 9,
        // bitrate 128.
        currentListeners = Integer.parseInt(values[0].trim());
        status = Integer.parseInt(values[1].trim());
        peakListeners = Integer.parseInt(values[2].trim());
        maxListeners = Integer.parseInt(values[3].trim());
        uniqueListeners = Integer.parseInt(values[4].trim());
        bitrate = Integer.parseInt(values[5].trim());
        songTitle = values[6];
    }

    /** No stream data; compared by identity. */
    static ShoutcastInfo empty() {
        return EMPTY;
    }

    /** The song on the air, "" when none is given. */
    String getSongTitle() {
        return songTitle;
    }
}
