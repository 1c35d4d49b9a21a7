/*
 * Robolectric tests that drive the Audio220214 screen through a shared ScreenDriver, handing each
 * of its reusable checks this screen's titles, row positions and expected text. The savedPlaylist
 * helper writes a two-track playlist file before the screen starts, for tests that need a stream,
 * a url or a missing asset in row 1 instead of the default three tones. tearDown resets
 * Robolectric's DataSource state and closes the driver after every test.
 */
package com.brametix.mastermuraibatuaudiotrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio220214Test {
    /**
     * The same storage key goes to the expander in savedPlaylist and to the sound-permission
     * check, so both name one folder.
     */
    private static final String FOLDER = "Audio220214/playlist_693459_417767_220214";
    private static final String FIRST = "Murai Batu 8: first call", SECOND = "Murai Batu 8: second call",
            THIRD = "Murai Batu 8: third call";
    /**
     * JUnit makes a new test instance for each test, so each test gets a driver of its own.
     */
    private final ScreenDriver<Audio220214> driver = new ScreenDriver<>(Audio220214.class);

    @After
    public void tearDown() {
        DataSource.reset();
        driver.close();
    }

    /** Leaves a saved playlist of the first tone and one track of that type for the screen to load. */
    private void savedPlaylist(String type, String uri) throws Exception {
        // The four arrays are parallel: URIs, titles, descriptions, types. Row 0 is the asset
        // tone_1.wav titled FIRST and row 1 is the given URI titled "Remote" with description
        // "far", which is why the track-info checks below expect "Remote|far|" for row 1.
        Playlist list = new Playlist.PlaylistExpander(Audio220214.class.getName(), FOLDER).expand(
                new String[]{"tone_1.wav", uri}, new String[]{FIRST, "Remote"}, new String[]{"low", "far"},
                new String[]{"asset", type}).build();
        // The file must be saved before driver.start(), under the name the screen loads from.
        new Playlist.PlaylistLoader(list).save(driver.app, "Audio220214_playlist.json");
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndLoadedBackOnReturn() {
        // The expected titles are in List.toString form, "[a, b, c]".
        driver.assertSavedAndLoadedBackOnReturn(Audio220214_PlaylistManager.class, "[" + FIRST + ", " + SECOND + ", " + THIRD + "]");
    }

    @Test
    public void tappedTrackPlaysAndTheControlsPauseResumeSkipSeekAndStop() {
        driver.start();
        // Row 1 is the second call; the third call is the track expected after skipping forward.
        driver.assertPlayerControls(driver.row(1), SECOND, THIRD);
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.cycleShuffleAndRepeat();
        driver.assertModesKeptOnRestart();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        driver.assertAssetTagsShown("Batu", FIRST + "|Batu|2022|A short low tone.|");
    }

    @Test
    public void trackInfoOfALiveStreamAsksItsStatusPageUntilThePageFails() throws Exception {
        // The stream is row 1 and keeps its title "Remote" and description "far" once its status
        // page fails.
        savedPlaylist("stream", driver.serve("<html><body>5,1,9,32,4,128,Dawn chorus</body></html>", null));
        driver.start();
        driver.assertLiveStreamAskedUntilItsPageFails(1, "Remote", "Remote|far|");
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheTitleAndWithoutATrackSaysSo() throws Exception {
        savedPlaylist("asset", "missing.wav");
        driver.start();
        // missing.wav has no tags to read, so the info falls back to the title and description.
        assertEquals("Remote|far|", driver.trackInfo(1));

        // removeDialog drops the activity's managed dialog, so the next showDialog builds dialog 3
        // anew rather than reusing the one trackInfo left.
        driver.screen.removeDialog(3);
        driver.screen.showDialog(3);
        // Runs the posted work so the toast exists before it is read.
        ScreenHost.idle();
        assertEquals(driver.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tracksBecomeRingtoneNotificationAndAlarmSoundThroughThePermissionFlow() throws Exception {
        driver.allowSoundsThroughPermissionFlow(false, FOLDER, 0, 1, 2);
    }

    @Test
    public void shareSendsTheChosenTrackOrWhatIsPlaying() {
        driver.assertShares(false, 1, SECOND, FIRST);
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndGotoCurrentTrackAnswers() {
        driver.assertRefreshExpandsAgain(Audio220214_PlaylistManager.class);
        assertEquals("[" + FIRST + ", " + SECOND + ", " + THIRD + "]", driver.titles());
    }

    @Test
    public void cacheItemsSendDownloadAndDeleteRequests() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        driver.assertDownloadRequests(1, uri, "Remote");
    }

    @Test
    public void playerItemsPlayPauseRewindAndStopTheirTrack() {
        // The two numbers are passed through to the shared check unchanged.
        driver.assertPlaybackGroups(15, 1);
    }

    @Test
    public void trackInfoAskedWhileTheScreenTurnsShowsTheTrack() {
        // No tags are registered in this test, so the expected info holds only the title and the
        // description.
        driver.assertTrackInfoAskedWhileTurning(false, "Murai Batu 8: first call|A short low tone.|");
    }
}
