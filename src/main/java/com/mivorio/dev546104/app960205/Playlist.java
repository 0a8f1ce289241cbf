/*
 * Holds an ordered list of audio items plus a playback position, and the repeat and shuffle
 * settings that decide what advance and previous pick. The items are fixed once built; the current
 * index is kept valid or -1, and a random permutation of the indexes is made at construction so
 * shuffle can be switched on at any time. PlaylistBuilder and PlaylistLoader share the LoadState
 * machine: each moves PENDING to RUNNING to DONE, drops to FAILED on error, and honours a
 * CANCELLED set from another thread by stopping and returning null. A loaded playlist is rebuilt
 * through a builder, so it too gets a fresh play order.
 */
package com.mivorio.dev546104.app960205;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with a current track, a play order and the repeat and shuffle modes.
 * PlaylistBuilder makes one from the screen's resource arrays (expanding feed entries over the
 * network), and PlaylistLoader saves it to and reads it from a JSON file in app-private storage.
 */
public class Playlist {

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum ExpandMode { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. TRACK_COMPLETED: the current track has ended, so
     * the repeat mode decides what comes next.
     */
    public enum AdvanceReason { MANUAL, TRACK_COMPLETED }

    /**
     * Created with the default constructor, so each run gives different orders.
     */
    private static final Random RANDOM = new Random();

    /**
     * The screen's class name; playlists with the same id are the same playlist.
     */
    public final String id;
    public final String title;
    /**
     * "<Screen>/playlist_...", set by the screen and carried over by EXPAND and the saved file.
     */
    public final String key;
    /**
     * The key's part before its last '/', the asset folder of the bundled tracks ("" for none).
     */
    public final String folder;
    public final ExpandMode expandMode;
    public RepeatMode repeatMode;
    public ShuffleMode shuffleMode;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * A permutation of the item indexes: the play order while shuffleMode is SHUFFLE.
     */
    private int[] order;
    private int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        title = builder.title;
        key = builder.key;
        // Example: key "Screen/playlist_a" has its last '/' at 6, giving "Screen"; a key without
        // '/' gives lastIndexOf -1, clamped to 0, so substring(0, 0) is empty.
        folder = key == null ? "" : key.substring(0, Math.max(0, key.lastIndexOf('/')));
        expandMode = builder.expandMode;
        repeatMode = builder.repeatMode;
        shuffleMode = builder.shuffleMode;
        // Copied so later additions to the builder's list do not reach this playlist.
        items = new ArrayList<>(builder.items);
        // An order is made even in SEQUENTIAL mode, so playPosition and trackAt always have a
        // permutation matching items.size() when shuffle is switched on.
        shuffle();
        // Goes through the range check, so the builder's -1 or a saved index past the last item
        // leaves no track current.
        setCurrentIndex(builder.currentIndex);
    }

    /**
     * Whether the arrays hold a feed entry, which only the manager's EXPAND can turn into tracks.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        // Only entries that also have a file are looked at; types beyond the length of the files
        // array are ignored.
        int count = Math.min(types.length, res.getStringArray(filesRes).length);
        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.FEED) {
                return true;
            }
        }
        return false;
    }

    /**
     * Comparisons need no preparation: isSameAs compares ids and isIdenticalTo instances.
     */
    public static void prepareComparison() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index out of range.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String urlAt(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    /**
     * -1 when no track is current.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * An index out of range leaves no track current.
     */
    public void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The index of this very item, -1 if the playlist does not hold it.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUrl(String url) {
        for (int i = 0; i < items.size(); i++) {
            // Objects.equals lets a null url match the first item whose url is null; with
            // duplicate URLs the first match wins.
            if (Objects.equals(items.get(i).url, url)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the track before the current one in play order; from the first (or from none) to
     * the last.
     */
    public void previous() {
        if (!items.isEmpty()) {
            // playPosition is -1 when nothing is current, so position becomes -2 and wraps to the
            // last slot.
            int position = playPosition() - 1;
            // Example, three tracks: sequential with 0 current gives position -1, so index 2; with
            // shuffle order [2,0,1] and 0 current, position 1 becomes 0 and order[0] is 2.
            currentIndex = trackAt(position < 0 ? items.size() - 1 : position);
        }
    }

    /**
     * Moves to the next track in play order. A completed track is played again under ONE_TRACK,
     * and after the last one playback stops unless ALL_TRACKS is on; MANUAL always moves, from the
     * last track to the first. Returns false when there is nothing to play next.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // ONE_TRACK repeats only a track that exists; with nothing current it falls through and
        // moves like OFF.
        if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        // With nothing current playPosition is -1, so the first slot in play order is chosen.
        int position = playPosition() + 1;
        if (position == items.size()) {
            // Example, three tracks, sequential, index 2 current: position 3 equals size, so a
            // completed track under OFF returns false and the index stays 2, while ALL_TRACKS or
            // MANUAL wraps to 0.
            if (reason == AdvanceReason.TRACK_COMPLETED && repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = trackAt(position);
        return true;
    }

    /**
     * Returns where the current track sits in play order: its own index when sequential, or its
     * slot in order found by a linear search, -1 if there is none.
     */
    private int playPosition() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return currentIndex;
        }
        for (int i = 0; i < order.length; i++) {
            if (order[i] == currentIndex) {
                return i;
            }
        }
        return -1;
    }

    private int trackAt(int position) {
        // position must lie in 0..size-1; both callers wrap it first.
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * Makes a new random play order.
     */
    public void shuffle() {
        int[] next = new int[items.size()];
        for (int i = 0; i < next.length; i++) {
            // Inside-out Fisher-Yates: each i goes to a random slot j in 0..i and the value there
            // moves to i. Example: i=0 gives [0]; i=1 with j=0 gives [1,0]. The current index is
            // kept, so only its play position changes; an empty playlist gets an empty order.
            int j = RANDOM.nextInt(i + 1);
            next[i] = next[j];
            next[j] = i;
        }
        order = next;
    }

    public boolean hasSameOrder(Playlist other) {
        // Compares the permutations even in SEQUENTIAL mode, where they do not affect play.
        return other != null && Arrays.equals(order, other.order);
    }

    /**
     * The same logical playlist, that is the same id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && Objects.equals(id, other.id);
    }

    public boolean isIdenticalTo(Object other) {
        return this == other;
    }

    /**
     * The screens set key, id and modes and add tracks from their resource arrays; the managers
     * start from the id and title of their current playlist and expand the arrays with addTracks
     * on their worker thread. build() then gives the playlist, or null when the expansion failed or
     * was cancelled.
     */
    public static class PlaylistBuilder {

        /**
         * Applies separately to connecting and to each read, in milliseconds.
         */
        private static final int TIMEOUT_MILLIS = 30000;
        /**
         * The first run of exactly four digits standing as a word; a two-digit day or a
         * colon-separated time does not match.
         */
        private static final Pattern YEAR = Pattern.compile("\\b\\d{4}\\b");

        public String key;
        public String id;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Package-private so PlaylistLoader can restore a saved index; -1 builds with no track
         * current.
         */
        int currentIndex = -1;
        private final String title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Shared with cancel from another thread; once CANCELLED or FAILED, addTracks adds nothing
         * and build returns null.
         */
        private final AtomicReference<PlaylistLoader.LoadState> state = new AtomicReference<>(PlaylistLoader.LoadState.PENDING);

        /**
         * A screen's builder: the playlist takes the screen's title.
         */
        public PlaylistBuilder(Context context) {
            // A context that is not an Activity gives a null title; the id stays null for the
            // screen to set.
            this(null, context instanceof Activity ? String.valueOf(((Activity) context).getTitle()) : null);
        }

        public PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * addTracks with the four string arrays; for arrays without a feed entry, so nothing goes
         * to the network.
         */
        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes), res.getStringArray(descriptionsRes),
                    res.getStringArray(typesRes));
        }

        /**
         * Adds one item per entry of the parallel arrays, except that a feed entry is fetched and
         * each of the feed's items with an enclosure becomes a REMOTE item. A feed that fails adds
         * nothing; when that leaves no item at all, build() returns null. Stops when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Moves PENDING to RUNNING; a builder already cancelled, failed or built keeps its
            // state, so the loop below does not run.
            state.compareAndSet(PlaylistLoader.LoadState.PENDING, PlaylistLoader.LoadState.RUNNING);
            boolean failed = false;
            // titles, descriptions and types must each have at least as many entries as files, or
            // indexing them throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < files.length && isRunning(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                if (type != AudioItem.TrackType.FEED) {
                    items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                } else if (!addFeed(files[i])) {
                    failed = true;
                }
            }
            // A failed feed next to other tracks keeps the state RUNNING, so build still gives the
            // tracks that did load.
            if (failed && items.isEmpty()) {
                state.compareAndSet(PlaylistLoader.LoadState.RUNNING, PlaylistLoader.LoadState.FAILED);
            }
            return this;
        }

        /**
         * Reads a podcast RSS feed: channel title as album, and per item its title, description,
         * author, the year of its pubDate and its enclosure's URL.
         */
        private boolean addFeed(String url) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setConnectTimeout(TIMEOUT_MILLIS);
                connection.setReadTimeout(TIMEOUT_MILLIS);
                // Any status other than 200 counts as a failed feed and adds nothing.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return false;
                }
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser detect the charset from the document.
                parser.setInput(connection.getInputStream(), null);
                String channel = null;
                AudioItem item = null;
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                    // Checked at each parser event; returning false marks the feed failed, and
                    // since the state is CANCELLED, build still returns null.
                    if (isCancelled()) {
                        return false;
                    }
                    String name = parser.getName();
                    // An item without an enclosure URL is dropped when its end tag is reached.
                    if (event == XmlPullParser.END_TAG && "item".equals(name)) {
                        if (item != null && item.url != null) {
                            items.add(item);
                        }
                        item = null;
                    } else if (event != XmlPullParser.START_TAG) {
                        continue;
                    } else if ("item".equals(name)) {
                        item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
                        // Items get the channel title known so far; an item before any channel
                        // title gets a null album.
                        item.album = channel;
                    } else if (item == null) {
                        // Only the first title outside an item is taken as the channel's name;
                        // later ones are skipped.
                        if ("title".equals(name) && channel == null) {
                            channel = parser.nextText();
                        }
                    } else if ("enclosure".equals(name)) {
                        item.url = parser.getAttributeValue(null, "url");
                    } else if ("title".equals(name)) {
                        item.title = parser.nextText();
                    } else if ("description".equals(name)) {
                        item.description = parser.nextText();
                    } else if ("author".equals(name)) {
                        item.artist = parser.nextText();
                    } else if ("pubDate".equals(name)) {
                        Matcher year = YEAR.matcher(parser.nextText());
                        item.year = year.find() ? year.group() : null;
                    }
                }
                return true;
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return false;
            } finally {
                if (connection != null) {
                    // Runs on every path, including the early returns.
                    connection.disconnect();
                }
            }
        }

        /**
         * Null when only failed feeds were added or the builder was cancelled.
         */
        public Playlist build() {
            // Two steps, so a builder with no addTracks call still builds an empty playlist, while
            // FAILED and CANCELLED are left as they are.
            state.compareAndSet(PlaylistLoader.LoadState.PENDING, PlaylistLoader.LoadState.RUNNING);
            state.compareAndSet(PlaylistLoader.LoadState.RUNNING, PlaylistLoader.LoadState.DONE);
            return state.get() == PlaylistLoader.LoadState.DONE ? new Playlist(this) : null;
        }

        /**
         * Safe from any thread; the expansion stops at its next step.
         */
        public void cancel() {
            // Overwrites any state, even DONE, so build afterwards returns null.
            state.set(PlaylistLoader.LoadState.CANCELLED);
        }

        public boolean isCancelled() {
            return state.get() == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state.get() == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state.get() == PlaylistLoader.LoadState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, or loads one from, a file in app-private storage. The file has two lines
     * of JSON: a header with the save time, so that LOAD can judge the age before reading the
     * rest, and the playlist.
     */
    public static class PlaylistLoader {

        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Needs the volatile field named "state"; renaming the field makes this fail when the
         * class initializes.
         */
        private static final AtomicReferenceFieldUpdater<PlaylistLoader, LoadState> STATE =
                AtomicReferenceFieldUpdater.newUpdater(PlaylistLoader.class, LoadState.class, "state");

        /**
         * Another thread may set CANCELLED at any time; the loader itself never replaces it.
         */
        public volatile LoadState state = LoadState.PENDING;
        /**
         * When the loaded file was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        private final Playlist playlist;
        private String fileName;

        public PlaylistLoader() {
            this(null);
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the header of the file: FileNotFoundException when there is no such file.
         */
        public void load(Context context, String fileName) throws IOException {
            this.fileName = fileName;
            // Reads only from PENDING; if already cancelled, nothing is read and timestamp stays
            // 0.
            if (STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING)) {
                try {
                    timestamp = read(context, false).getLong("timestamp");
                } catch (IOException | JSONException e) {
                    throw fail(e);
                }
                // A cancel during the read keeps CANCELLED here, which makes getPlaylist return
                // null.
                STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE);
            }
        }

        /**
         * Reads the playlist of the file whose header load has read; null when cancelled.
         */
        public Playlist getPlaylist(Context context) throws IOException {
            // Requires load to have ended in DONE; before load, after a failure or after a cancel
            // it returns null without reading. Success puts DONE back, so it can be called again.
            if (!STATE.compareAndSet(this, LoadState.DONE, LoadState.RUNNING)) {
                return null;
            }
            try {
                JSONObject body = read(context, true);
                // Fields absent from the file come back null through optString; id, the mode
                // names, currentIndex and items are required, and a missing one throws
                // JSONException, wrapped as IOException.
                PlaylistBuilder builder = new PlaylistBuilder(body.getString("id"), body.optString("title", null));
                builder.key = body.optString("key", null);
                // An unknown enum name throws IllegalArgumentException, which is why that
                // exception is caught and wrapped below.
                builder.expandMode = ExpandMode.valueOf(body.getString("expandMode"));
                builder.repeatMode = RepeatMode.valueOf(body.getString("repeatMode"));
                builder.shuffleMode = ShuffleMode.valueOf(body.getString("shuffleMode"));
                builder.currentIndex = body.getInt("currentIndex");
                JSONArray items = body.getJSONArray("items");
                // A cancel stops adding items; the partial playlist is then dropped by the state
                // check after build.
                for (int i = 0; i < items.length() && !isCancelled(); i++) {
                    JSONObject json = items.getJSONObject(i);
                    AudioItem item = new AudioItem(json.optString("url", null), json.optString("title", null),
                            json.optString("description", null), AudioItem.TrackType.valueOf(json.getString("trackType")));
                    item.artist = json.optString("artist", null);
                    item.album = json.optString("album", null);
                    item.year = json.optString("year", null);
                    builder.items.add(item);
                }
                // The play order is not stored, so the loaded playlist gets a new shuffle order.
                Playlist loaded = builder.build();
                return STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE) ? loaded : null;
            } catch (IOException | JSONException | IllegalArgumentException e) {
                throw fail(e);
            }
        }

        /**
         * Writes the playlist given to the constructor, stamped with the current time.
         */
        public void save(Context context, String fileName) throws IOException {
            // The file is written whatever the state; only a loader starting in PENDING tracks the
            // save in its state.
            STATE.compareAndSet(this, LoadState.PENDING, LoadState.RUNNING);
            try {
                JSONArray items = new JSONArray();
                // Needs a loader built with a playlist; with the no-argument constructor playlist
                // is null here.
                for (AudioItem item : playlist.items) {
                    items.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
                            .put("trackType", item.trackType.name()).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year));
                }
                // org.json's put with a null value leaves the key out, so null fields are absent
                // from the file and read back as null; a null id makes the saved file fail to
                // load.
                JSONObject body = new JSONObject().put("id", playlist.id).put("title", playlist.title).put("key", playlist.key)
                        .put("expandMode", playlist.expandMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("shuffleMode", playlist.shuffleMode.name()).put("currentIndex", playlist.currentIndex)
                        .put("items", items);
                String header = new JSONObject().put("timestamp", System.currentTimeMillis()).toString();
                // MODE_PRIVATE replaces any earlier file of that name.
                try (Writer out = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
                    // JSONObject.toString writes one line and escapes newlines inside strings, so
                    // each object is exactly one line and read can pick it with readLine.
                    out.write(header + "\n" + body + "\n");
                }
            } catch (IOException | JSONException e) {
                throw fail(e);
            }
            STATE.compareAndSet(this, LoadState.RUNNING, LoadState.DONE);
        }

        private JSONObject read(Context context, boolean body) throws IOException, JSONException {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(context.openFileInput(fileName), StandardCharsets.UTF_8))) {
                // The header is always the first line; for the body it is skipped.
                String line = in.readLine();
                if (body && line != null) {
                    line = in.readLine();
                }
                // An empty file, or a header with no body line, ends as EOFException.
                if (line == null) {
                    throw new EOFException(fileName);
                }
                return new JSONObject(line);
            }
        }

        /**
         * Returns rather than throws, so callers write throw fail(e); JSONException and
         * IllegalArgumentException are wrapped in an IOException named after the file.
         */
        private IOException fail(Exception e) {
            STATE.compareAndSet(this, LoadState.RUNNING, LoadState.FAILED);
            return e instanceof IOException ? (IOException) e : new IOException(fileName, e);
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }
    }
}
