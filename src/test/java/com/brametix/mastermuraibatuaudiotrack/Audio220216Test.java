/*
 * Robolectric tests for the Audio220216 screen, using the shared ScreenDriver checks on a playlist
 * of three tracks. savedPlaylist keeps the first two tones and puts a stream, a url or a missing
 * asset at position 2, so those tests address row 2. The asset-tag test registers its own
 * metadata, and the live-stream test serves a second, unusable page to compare the info shown
 * before and after the page fails.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio220216Test {
    private static final String FOLDER = "Audio220216/playlist_693459_417767_220216";
    private static final String FIRST = "Murai Batu 10: first call", SECOND = "Murai Batu 10: second call",
            THIRD = "Murai Batu 10: third call";
    private final ScreenDriver<Audio220216> driver = new ScreenDriver<>(Audio220216.class);

    @After
    public void tearDown() {
        DataSource.reset();
        driver.close();
    }

    /** The playlist file the screen loads: its two tones and a third track of that type. */
    private void savedPlaylist(String type, String uri) throws Exception {
        // Positions 0 and 1 are the assets titled FIRST and SECOND, with descriptions "low" and
        // "high"; position 2 is the given URI, titled "Remote" with description "far".
        Playlist list = new Playlist.PlaylistExpander(Audio220216.class.getName(), FOLDER).expand(
                new String[]{"tone_1.wav", "tone_2.wav", uri}, new String[]{FIRST, SECOND, "Remote"},
                new String[]{"low", "high", "far"}, new String[]{"asset", "asset", type}).build();
        new Playlist.PlaylistLoader(list).save(driver.app, "Audio220216_playlist.json");
    }

    @Test
    public void playlistIsExpandedFromItsArraysSavedAndLoadedBack() {
        driver.assertSavedAndLoadedBackOnReturn(Audio220216_PlaylistManager.class, "[" + FIRST + ", " + SECOND + ", " + THIRD + "]");
    }

    @Test
    public void tappedTrackPlaysAndTheControlsPauseResumeSkipSeekAndStop() {
        driver.start();
        driver.assertPlayerControls(driver.row(1), SECOND, THIRD);
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.cycleShuffleAndRepeat();
        driver.assertModesKeptOnRestart();
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        // Every file descriptor maps to the "asset" source, so the tags added below apply to
        // tone_1.wav in row 0.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // The artist and the year appear after the title in the expected info: FIRST +
        // "|Batu|2022|A short low tone.|".
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Batu");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        driver.start();
        assertEquals(FIRST + "|Batu|2022|A short low tone.|", driver.trackInfo(0));
    }

    @Test
    public void liveStreamShowsItsStatusUntilItsPageIsUnusableThenIsNotAskedAgain() throws Exception {
        // The second body carries none of the comma-separated values, which is the unusable page
        // the test name refers to.
        savedPlaylist("stream", driver.serve("<html><body>5,1,9,32,4,128,Dawn chorus</body></html>",
                "<html><body>busy</body></html>"));
        driver.start();
        // The expected text shows how the first page's values are shown: 5 listeners (4 unique), a
        // peak of 9, a maximum of 32, 128 kbps, and the last field, "Dawn chorus", added to the
        // title after a blank line.
        assertEquals("Remote\n\nDawn chorus|Stream is online\n5 listeners (4 unique)\nPeak: 9 listeners\n"
                + "Maximum: 32 listeners\n128 kbps|far|", driver.assertLiveStreamAskedUntilItsPageFails(2, "Remote", "Remote|far|"));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTitleAndDescriptionAndWithoutATrackSaysSo() throws Exception {
        savedPlaylist("asset", "missing.wav");
        driver.start();
        // Row 2 is the missing asset; with no tags, the info is its title and description.
        assertEquals("Remote|far|", driver.trackInfo(2));

        driver.screen.showDialog(3);
        ScreenHost.idle();
        // The toast is compared with literal English text, so this assertion depends on the app's
        // default string.
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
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
        driver.assertRefreshExpandsAgain(Audio220216_PlaylistManager.class);
    }

    @Test
    public void cacheGroupsSendDownloadAndDeleteRequests() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        // Position 2 is the url track that the download and delete requests are made for.
        driver.assertDownloadRequests(2, uri, "Remote");
    }

    @Test
    public void playerGroupsPlayPauseRewindAndStopTheirTrack() {
        driver.assertPlaybackGroups(15, 1);
    }

    @Test
    public void trackInfoAskedWhileTheScreenTurnsShowsTheTrack() {
        // No tags are registered here, so the info is only the title and the description.
        driver.assertTrackInfoAskedWhileTurning(false, "Murai Batu 10: first call|A short low tone.|");
    }
}
