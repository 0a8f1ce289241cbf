/*
 * A value object for one track, passed between components as a Parcelable. Identity is url plus
 * trackType: matches and areSame compare only those, so two items that differ only in title or
 * tags are the same track. writeToParcel's write order must equal the read order of the Parcel
 * constructor, and trackType travels as its enum name.
 */
package com.mivorio.dev546104.app960205;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a Playlist: a file bundled in the playlist's asset folder, a remote file, or a live
 * stream. A FEED entry of the resource arrays never becomes an item; expanding it gives REMOTE
 * items.
 */
public class AudioItem implements Parcelable {

    public enum TrackType {
        ASSET, REMOTE, LIVE, FEED;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * Reads an entry of a "_track_types" array: "asset", "remote", "live" or "feed".
         */
        public static TrackType parse(String type) {
            // valueOf throws IllegalArgumentException for any other word and NullPointerException
            // for null; Locale.ROOT upper-cases the same in every locale, so "feed" becomes FEED.
            return valueOf(type.toUpperCase(Locale.ROOT));
        }
    }

    /**
     * Its type is ASSET, so isRemote and hasUrl are false for it.
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /**
     * For an asset the file name inside the playlist's folder, otherwise an absolute URL. It is
     * also the key of the track in the audio cache.
     */
    public String url;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String url, String title, String description, TrackType trackType) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * A copy of source under another title.
     */
    public AudioItem(AudioItem source, String title) {
        // artist, album and year are not constructor parameters, so they are copied after the
        // delegating call.
        this(source.url, title, source.description, source.trackType);
        artist = source.artist;
        album = source.album;
        year = source.year;
    }

    protected AudioItem(Parcel in) {
        // The reads run left to right in writeToParcel's order; the type goes through valueOf, not
        // parse, since it was written by name().
        this(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        artist = in.readString();
        album = in.readString();
        year = in.readString();
    }

    /**
     * The shared item that stands for "no track": it matches nothing.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Played from the network: a remote file or a live stream.
     */
    public boolean isRemote() {
        return trackType == TrackType.REMOTE || trackType == TrackType.LIVE;
    }

    /**
     * Whether the item has a URL that is worth sharing (an asset's file name is not).
     */
    public boolean hasUrl() {
        // An asset with any url, or a remote item whose url is null or empty, gives false.
        return isRemote() && !TextUtils.isEmpty(url);
    }

    /**
     * The same track: same URL and type.
     */
    public boolean matches(AudioItem other) {
        return other != null && url != null && url.equals(other.url) && trackType == other.trackType;
    }

    /**
     * matches() that takes nulls: two nulls are the same, null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Example: areSame(null, null) is true and areSame(null, x) is false; two items with null
        // urls are false, since matches needs a url.
        return a == null || b == null ? a == b : a.matches(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // Written by name() so the Parcel constructor can rebuild it with valueOf; a null
        // trackType throws here.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
