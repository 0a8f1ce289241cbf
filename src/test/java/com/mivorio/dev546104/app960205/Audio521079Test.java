/*
 * Runs the shared playback check over the titles of a playlist saved in @Before. It also checks
 * that a track-info request survives a recreate and that refresh sends the manager an EXPAND
 * request naming the arrays and file. Finally, it checks the text sent when a track is shared.
 * Every test depends on the saved file, because the manager loads the screen's playlist from it.
 */
package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import com.android.internal.view.menu.MenuBuilder;

import java.util.Arrays;

/**
 * Audio521079's playlist holds a feed, so it comes through its manager: each test first saves the
 * playlist file that the manager's LOAD reads, with the arrays' entries before the feed (expanding
 * the feed would reach the placeholder host).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio521079Test {
    /**
     * PlaylistManager's intent extras are named by this prefix followed by a key.
     */
    private static final String PREFIX = "com.mivorio.dev546104.app960205.PlaylistManager.extra.";
    private final AudioScreenHarness harness = new AudioScreenHarness();
    private String[] titles;

    @Before
    public void savePlaylist() throws Exception {
        String[] files = harness.app.getResources().getStringArray(R.array.Audio521079_track_files);
        // Copying to files.length - 1 drops the last entry, the feed. With n files, titles keep
        // their first n - 1 entries, and files are then cut to that same count.
        titles = Arrays.copyOf(harness.app.getResources().getStringArray(R.array.Audio521079_track_titles), files.length - 1);
        String[] descriptions = harness.app.getResources().getStringArray(R.array.Audio521079_track_descriptions);
        String[] types = harness.app.getResources().getStringArray(R.array.Audio521079_track_types);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Audio521079.class.getName(), "Audio 521079");
        builder.key = "Audio521079/playlist_960205_546104_521079";
        Playlist playlist = builder.addTracks(Arrays.copyOf(files, titles.length), titles, descriptions, types).build();
        // Only item 3 gets album, artist and year, which the share test expects in its text.
        AudioItem episode = playlist.getItem(3);
        episode.album = "Sines";
        episode.artist = "The Oscillators";
        episode.year = "1999";
        // It is saved under the file name that the refresh request must also name, so the
        // manager's LOAD reads this playlist.
        new Playlist.PlaylistLoader(playlist).save(harness.app, "Audio521079_playlist.json");
    }

    @After
    public void close() {
        harness.close();
    }

    @Test
    public void rootScreenOpensTheLoadedPlaylistWhichPlaysPausesAndMovesOn() {
        Audio521079 screen = harness.open(Audio521079.class).get();
        harness.listPlaysPausesAndMovesOn(screen, screen.recyclerView, titles);
    }

    @Test
    public void trackInfoAskedJustBeforeARotationShowsOnceTheScreenIsBack() throws Exception {
        ActivityController<Audio521079> controller = harness.open(Audio521079.class);
        // Track info is asked for row 0, and the activity is then recreated before the dialog can
        // appear.
        ContextMenu menu = AudioScreenHarness.contextMenu(controller.get(), controller.get().recyclerView, 0);
        controller.get().onContextItemSelected(AudioScreenHarness.entry(controller.get(), menu, R.string.audio_context_menu_track_info));
        controller.recreate();
        // Android restores the preparing dialog (3) here, creating and preparing it while the
        // playlist is still loading; Robolectric saves no managed dialogs, so it is shown as the restore does.
        controller.get().showDialog(3);
        // The dialog that finally shows must still describe row 0 of the reloaded playlist.
        Dialog info = harness.awaitTrackInfo();
        assertEquals(titles[0], AudioScreenHarness.shown(info, R.id.title_text));
    }

    @Test
    public void refreshAsksTheManagerToExpandTheArraysAgain() {
        Audio521079 screen = harness.open(Audio521079.class).get();
        // The options menu is built into a MenuBuilder so that its refresh item can be selected
        // directly.
        Menu menu = new MenuBuilder(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onOptionsItemSelected(menu.findItem(R.id.refresh));
        Intent expand = shadowOf(harness.app).getNextStartedService();
        // The EXPAND request must name both resource arrays and the file name that the @Before
        // step saved to.
        assertEquals(Audio521079_PlaylistManager.ACTION_PLAYLIST_EXPAND, expand.getAction());
        assertEquals(R.array.Audio521079_track_files, expand.getIntExtra(PREFIX + "FILES_RES_ID", 0));
        assertEquals(R.array.Audio521079_track_types, expand.getIntExtra(PREFIX + "TRACK_TYPES_RES_ID", 0));
        assertEquals("Audio521079_playlist.json", expand.getStringExtra(PREFIX + "FILENAME"));
    }

    @Test
    public void sharedTrackNamesAlbumArtistAndYearWithItsUrl() {
        Audio521079 screen = harness.open(Audio521079.class).get();
        ContextMenu menu = AudioScreenHarness.contextMenu(screen, screen.recyclerView, 3);
        screen.onContextItemSelected(AudioScreenHarness.entry(screen, menu, R.string.audio_context_menu_share));
        Intent share = shadowOf(screen).getNextStartedActivity();
        // The text is built from item 3: "Listening to", its title, then album, artist and year in
        // parentheses as set in @Before, then its URL.
        assertEquals("Listening to Remote episode (Sines, The Oscillators, 1999) https://example.com/Audio521079/episode.mp3",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
