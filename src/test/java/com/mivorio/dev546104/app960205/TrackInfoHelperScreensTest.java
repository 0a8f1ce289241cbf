/*
 * Runs one test per listed screen activity through AudioScreenHarness: open the screen, use its
 * list to play, pause and move on, then tag the screen's first bundled wav with a title and artist
 * and open the track info dialog for row 0. Expected titles and descriptions are looked up from
 * string arrays named after the activity's simple name, so each screen is compared against its own
 * resources. The harness is closed after every run.
 */
package com.mivorio.dev546104.app960205;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_TITLE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The four screens whose track info runs through their helper classes: from the root screen each
 * lists, plays, pauses and moves on, and its helpers show the item's own title and description with
 * the asset's artist tag (the template shows the tagged title).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class TrackInfoHelperScreensTest {
    private final AudioScreenHarness harness = new AudioScreenHarness();
    private final Class<? extends Activity> type;

    /**
     * The name pattern shows each screen's class in the test report.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        return Arrays.asList(new Object[][] {{Audio520967.class}, {Audio521065.class}, {Audio521071.class}, {Audio521093.class}});
    }

    public TrackInfoHelperScreensTest(Class<? extends Activity> type) {
        this.type = type;
    }

    @After
    public void close() {
        harness.close();
    }

    private String[] array(Activity screen, String name) {
        // Looks the array up by name at run time; a missing name yields id 0, which getStringArray
        // rejects with a not-found exception.
        return screen.getResources().getStringArray(screen.getResources().getIdentifier(type.getSimpleName() + name, "array", screen.getPackageName()));
    }

    @Test
    public void rootScreenOpensThePlaylistWhichPlaysAndShowsTrackInfoThroughItsHelpers() throws Exception {
        Activity screen = harness.open(type).get();
        RecyclerView recycler = screen.findViewById(R.id.recycler);
        harness.listPlaysPausesAndMovesOn(screen, recycler, array(screen, "_track_titles"));
        // Gives the asset a tagged title and artist so the dialog can show which fields come from
        // the tag and which from the item.
        AudioScreenHarness.tag(screen, type.getSimpleName() + "/track1.wav", METADATA_KEY_TITLE, "Tagged tone", METADATA_KEY_ARTIST, "The Oscillators");
        Dialog dialog = harness.trackInfo(screen, recycler, 0);
        // The title comes from the item's own array entry, not the "Tagged tone" tag.
        assertEquals(array(screen, "_track_titles")[0], AudioScreenHarness.shown(dialog, R.id.title_text));
        assertEquals("The Oscillators", AudioScreenHarness.shown(dialog, R.id.artist_text));
        assertEquals(array(screen, "_track_descriptions")[0], AudioScreenHarness.shown(dialog, R.id.description_text));
        // No album tag was set, so the album field shows nothing.
        assertNull(AudioScreenHarness.shown(dialog, R.id.album_text));
    }
}
