/*
 * Unit checks on Playlist navigation under the repeat and shuffle modes, and on an AudioItem
 * surviving a Parcel round trip. The playlist(size) helper, shared with PlaylistAdapterTest,
 * builds that many asset tracks named t0.mp3, t1.mp3 and so on, reusing each name as the track's
 * title and description.
 */
package com.mivorio.dev546104.app960205;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.PlaylistBuilder("id", "title").addTracks(files, files, files, types).build();
    }

    @Test
    public void advanceFollowsTheRepeatModeWhileManualStepsWrapRound() {
        Playlist playlist = playlist(3);
        playlist.setCurrentIndex(2);
        // At the last of three tracks with the default repeat mode, a completed track does not
        // advance: false, index stays 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK makes completion replay the same track: true, index still 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());
        // A manual step ignores the repeat mode and wraps from 2 to 0; previous() wraps back from
        // 0 to 2.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS lets completion wrap from the last track to index 0.
        assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_COMPLETED));
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void shuffledPlayOrderVisitsEveryTrackOnce() {
        Playlist playlist = playlist(6);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Set<Integer> visited = new HashSet<>();
        // Six manual steps over six shuffled tracks must reach six distinct indexes, so no track
        // repeats before all have played.
        for (int i = 0; i < 6; i++) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            visited.add(playlist.getCurrentIndex());
        }
        assertEquals(6, visited.size());
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://h/a.mp3", "A", "a", AudioItem.TrackType.LIVE);
        item.artist = "Artist";
        item.album = "Album";
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds to the start so reading begins where writing began.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.matches(item));
        // Checks each text field came back by comparing the joined strings.
        assertEquals("A" + "a" + "Artist" + "Album" + "2001", copy.title + copy.description + copy.artist + copy.album + copy.year);
    }
}
