/*
 * Robolectric tests for the Audio220217 screen that combine ScreenDriver checks with direct reads
 * of the track-info dialog's views and of the audio service's shuffle and repeat modes. dialogText
 * reads one view of the latest dialog and turns hidden views into "-", and row lays out the list
 * at a fixed size so a row's view holder can be reached. Manager activity is checked through
 * driver.actions as a list of action names.
 */
package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio220217Test {
    private static final String FOLDER = "Audio220217/playlist_693459_417767_220217";
    private static final String FIRST = "Murai Batu 11: first call", SECOND = "Murai Batu 11: second call",
            THIRD = "Murai Batu 11: third call";

    private final ScreenDriver<Audio220217> driver = new ScreenDriver<>(Audio220217.class);

    @After
    public void tearDown() {
        DataSource.reset();
        driver.close();
    }

    /** One view of the track-info dialog: its text, or - when it is hidden. */
    private static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        // Turning hidden views into "-" lets one joined string cover shown and hidden fields, e.g.
        // "Dawn - - - A short high tone.".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    /** The row, its list laid out by hand: window frames would move the player's clock on. */
    private View row(int position) {
        RecyclerView list = driver.screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for positions that are not laid out, so the
        // list is measured at exactly 480 by 2000 pixels and laid out before the lookup.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedOnTheNextStart() {
        driver.start();
        assertEquals(FIRST + "|" + SECOND + "|" + THIRD + "|", driver.rows());
        assertTrue(driver.app.getFileStreamPath("Audio220217_playlist.json").exists());

        driver.start();
        // The first start gives LOAD, EXPAND, SAVE; the second finds the saved file and gives
        // LOAD, SAVE without expanding.
        assertEquals("[LOAD, EXPAND, SAVE, LOAD, SAVE]", driver.actions(Audio220217_PlaylistManager.class));
        assertEquals(FIRST + "|" + SECOND + "|" + THIRD + "|", driver.rows());
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        driver.start();
        driver.assertPlayerControls(row(1), "Murai Batu 11: second call", "Murai Batu 11: third call");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.start();
        driver.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.service().getShuffleMode());
        // Clicking the shuffle indicator after the menu set SHUFFLE gives SEQUENTIAL again.
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.service().getShuffleMode());
        driver.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.service().getRepeatMode());
        // Two repeat-indicator clicks take ALL_TRACKS to ONE_TRACK.
        driver.click(R.id.indicator_repeat);
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.service().getRepeatMode());

        driver.start();
        Playlist reloaded = Audio220217_PlaylistManager.getCurrentPlaylist();
        // The restart reloads the final modes, SEQUENTIAL and ONE_TRACK, not the ones set from the
        // menu.
        assertEquals("SEQUENTIAL ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // Only the album is registered, so artist and year read "-", as does the hidden status
        // view, and row 1 shows its own description.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        driver.start();

        driver.trackInfo(1);
        assertEquals(SECOND, dialogText(R.id.title_text));
        assertEquals("Dawn - - - A short high tone.", dialogText(R.id.album_text) + " " + dialogText(R.id.artist_text)
                + " " + dialogText(R.id.year_text) + " " + dialogText(R.id.shoutcast_text) + " " + dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamAsksUntilItsPageFailsAndOfAMissingAssetShowsTheTitle() throws Exception {
        String live = driver.serve("<html><body>5,1,9,32,4,128,Dawn chorus</body></html>", "<html><body>busy</body></html>");
        // The descriptions are empty strings here.
        Playlist list = new Playlist.PlaylistExpander(Audio220217.class.getName(), FOLDER).expand(new String[]{live, "lost.wav"},
                new String[]{"Live calls", "Lost call"}, new String[]{"", ""}, new String[]{"stream", "asset"}).build();
        new Playlist.PlaylistLoader(list).save(driver.app, "Audio220217_playlist.json");
        driver.start();

        driver.trackInfo(0);
        // While the page answers, the title gains a blank line and the page's last field.
        assertEquals("Live calls\n\nDawn chorus", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\n5 listeners (4 unique)"));
        driver.trackInfo(0);
        driver.trackInfo(0);
        assertEquals("Live calls", dialogText(R.id.title_text));
        // Three asks made only two server hits, and the last ask shows the plain title.
        assertEquals(2, driver.serverHits);
        driver.trackInfo(1);
        assertEquals("Lost call", dialogText(R.id.title_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        // Here the flag is true and the positions are given as 2, 1, 0.
        driver.allowSoundsThroughPermissionFlow(true, FOLDER, 2, 1, 0);
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        driver.assertShares(true, 1, SECOND, FIRST);
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        driver.start();
        driver.menu(R.id.goto_current_track);
        // Nothing has been played yet, so going to the current track answers with the
        // no_current_track toast.
        assertEquals(driver.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        driver.menu(R.id.refresh);
        // The refresh adds a second EXPAND and, unlike the start, no SAVE.
        assertEquals("[LOAD, EXPAND, EXPAND]", driver.actions(Audio220217_PlaylistManager.class));
        assertEquals(FIRST + "|" + SECOND + "|" + THIRD + "|", driver.rows());
    }
}
