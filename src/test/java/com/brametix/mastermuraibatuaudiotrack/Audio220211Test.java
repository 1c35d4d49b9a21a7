/*
 * Robolectric tests for the Audio220211 screen, mostly through ScreenDriver's shared assertions,
 * plus a local trackInfo helper that waits for the screen's own background fetch. savedPlaylist
 * writes a three-track file in which the third track, titled "Remote" with description "far",
 * takes the type under test. The track-info tests register tags for that track's uri or point it
 * at a missing asset or at an unusable status page, and compare the dialog text that trackInfo
 * returns. The modes test also checks the repeat and shuffle modes held by the manager's current
 * playlist after a restart.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio220211Test {
    private static final String FOLDER = "Audio220211/playlist_693459_417767_220211";
    private static final String FIRST = "Murai Batu 5: first call", SECOND = "Murai Batu 5: second call",
            THIRD = "Murai Batu 5: third call";
    private final ScreenDriver<Audio220211> driver = new ScreenDriver<>(Audio220211.class);

    @After
    public void tearDown() {
        driver.close();
    }

    /** Leaves a saved playlist file: the screen's two tones and a third track of that type. */
    private void savedPlaylist(String type, String uri) throws Exception {
        // Third track: title "Remote", description "far", and the type given; the two tones stay
        // assets.
        Playlist list = new Playlist.PlaylistExpander(Audio220211.class.getName(), FOLDER).expand(
                new String[]{"tone_1.wav", "tone_2.wav", uri}, new String[]{FIRST, SECOND, "Remote"},
                new String[]{"low", "high", "far"}, new String[]{"asset", "asset", type}).build();
        // Written under the screen's playlist file name, so the next start loads it instead of
        // expanding.
        new Playlist.PlaylistLoader(list).save(driver.app, "Audio220211_playlist.json");
    }

    /** Picks "Track info" and lets the running fetch finish and its answer arrive. */
    private String trackInfo(int position) throws Exception {
        driver.choose(position, R.string.audio_context_menu_track_info);
        // infoTask is null when no fetch was started; otherwise get() blocks until the background
        // fetch ends, so its result is ready to post.
        if (driver.screen.infoTask != null) {
            driver.screen.infoTask.get();
        }
        // idle then delivers the posted result, so the latest dialog holds the fetched text.
        ScreenHost.idle();
        return ScreenDriver.dialogText(ShadowDialog.getLatestDialog());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnReturn() {
        driver.assertSavedAndLoadedBackOnReturn(Audio220211_PlaylistManager.class, "[" + FIRST + ", " + SECOND + ", " + THIRD + "]");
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
        // After the restart the manager's current playlist must hold the remembered modes, read
        // here as repeat then shuffle.
        Playlist reloaded = Audio220211_PlaylistManager.getCurrentPlaylist();
        assertEquals("ONE_TRACK SHUFFLE", reloaded.repeatMode + " " + reloaded.shuffleMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        // Tags are keyed by the track's uri and come out as artist, album and year between title
        // and description: "Remote|Batu|Calls|2022|far|".
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Batu");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calls");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        driver.start();
        assertEquals("Remote|Batu|Calls|2022|far|", trackInfo(2));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTitleAndDescription() throws Exception {
        // A missing asset has no tags, so only "Remote|far|" is shown.
        savedPlaylist("asset", "gone.wav");
        driver.start();
        assertEquals("Remote|far|", trackInfo(2));
    }

    @Test
    public void liveStreamWhoseStatusPageIsUnusableIsNotAskedAgain() throws Exception {
        // The served page has no usable status line.
        savedPlaylist("stream", driver.serve("<html><body>not a status line</body></html>"));
        driver.start();
        assertEquals("Remote|far|", trackInfo(2));
        // The repeat request must give the same text with no new request, so the server is hit
        // once.
        assertEquals("Remote|far|", trackInfo(2));
        assertEquals(1, driver.serverHits);
    }

    @Test
    public void tracksBecomeRingtoneNotificationAndAlarmSoundThroughThePermissionFlow() throws Exception {
        driver.allowSoundsThroughPermissionFlow(false, FOLDER, 0, 1, 0);
    }

    @Test
    public void shareSendsTheChosenTrackOrWhatIsPlaying() {
        driver.assertShares(false, 1, SECOND, FIRST);
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndGotoCurrentTrackAnswers() {
        driver.assertRefreshExpandsAgain(Audio220211_PlaylistManager.class);
    }

    @Test
    public void cacheItemsSendDownloadAndDeleteRequests() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        // Row 2 is "Remote"; its uri and title are what the download and delete requests carry.
        driver.assertDownloadRequests(2, uri, "Remote");
    }

    @Test
    public void playerItemsPlayPauseRewindAndStopTheirTrack() {
        driver.assertPlaybackGroups(15, 1);
    }

    @Test
    public void trackInfoAskedWhileTheScreenTurnsShowsTheTrack() {
        driver.assertTrackInfoAskedWhileTurning(false, "Murai Batu 5: first call|A short low tone.|");
    }
}
