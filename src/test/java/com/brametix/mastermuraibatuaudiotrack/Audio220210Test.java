/*
 * Robolectric tests for the Audio220210 screen, driven almost wholly through ScreenDriver's shared
 * assertions. savedPlaylist writes a three-track file, with the screen's two tones and a "Remote"
 * track of a chosen type, so that track-info, cache and stream tests meet a third row whose title
 * is "Remote" and whose description is "far". One test exercises the storage-permission refusal
 * directly: it answers the screen's permission callback with a denial and checks that no default
 * ringtone is set. The driver is closed after each test.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.Manifest;
import android.app.AppOpsManager;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class Audio220210Test {
    private static final String FOLDER = "Audio220210/playlist_693459_417767_220210";
    private static final String FIRST = "Murai Batu 4: first call", SECOND = "Murai Batu 4: second call",
            THIRD = "Murai Batu 4: third call";
    private final ScreenDriver<Audio220210> driver = new ScreenDriver<>(Audio220210.class);

    @After
    public void tearDown() {
        driver.close();
    }

    /** Leaves the saved playlist file with the screen's two tones and a third track of that type. */
    private void savedPlaylist(String type, String uri) throws Exception {
        // Titles FIRST, SECOND and "Remote", descriptions low, high and far; only the third
        // track's type varies, so row 2 is the one under test.
        Playlist list = new Playlist.PlaylistExpander(Audio220210.class.getName(), FOLDER).expand(
                new String[]{"tone_1.wav", "tone_2.wav", uri}, new String[]{FIRST, SECOND, "Remote"},
                new String[]{"low", "high", "far"}, new String[]{"asset", "asset", type}).build();
        // Saved under the screen's playlist file name, so the next start loads these three tracks.
        new Playlist.PlaylistLoader(list).save(driver.app, "Audio220210_playlist.json");
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnReturn() {
        driver.assertSavedAndLoadedBackOnReturn(Audio220210_PlaylistManager.class, "[" + FIRST + ", " + SECOND + ", " + THIRD + "]");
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
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        // Tags registered for the uri appear between title and description in the order artist,
        // album, year, giving "Remote|Batu|Calls|2022|far|".
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Batu");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calls");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        driver.start();
        assertEquals("Remote|Batu|Calls|2022|far|", driver.trackInfo(2));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTitleAndDescription() throws Exception {
        // A missing asset gives no tags, so row 2 shows only "Remote|far|".
        savedPlaylist("asset", "missing.wav");
        driver.start();
        assertEquals("Remote|far|", driver.trackInfo(2));
    }

    @Test
    public void liveStreamWhoseStatusPageIsUnusableIsNotAskedAgain() throws Exception {
        // The page the stream points at holds no usable status line.
        savedPlaylist("stream", driver.serve("<html><body>not a status line</body></html>"));
        driver.start();
        assertEquals("Remote|far|", driver.trackInfo(2));
        // The second request for the same row must give the same text without a new request:
        // serverHits stays at 1.
        assertEquals("Remote|far|", driver.trackInfo(2));
        assertEquals(1, driver.serverHits);
    }

    @Test
    public void tracksBecomeRingtoneNotificationAndAlarmSoundThroughThePermissionFlow() throws Exception {
        driver.allowSoundsThroughPermissionFlow(false, FOLDER, 0, 1, 0);
    }

    @Test
    public void refusedStoragePermissionSetsNoSound() {
        // Storage is mounted and write-settings access is allowed, so the storage permission is
        // the only thing left to refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver.writeSettings(AppOpsManager.MODE_ALLOWED);
        driver.start();
        driver.choose(0, R.string.audio_context_menu_ringtone);
        // The screen's permission callback is answered for request code 1 with
        // WRITE_EXTERNAL_STORAGE denied, without any system dialog.
        driver.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        // run lets any work posted by the callback finish before the default ringtone is read.
        driver.run();
        // A denial must leave the default ringtone unset, so null is expected.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void shareSendsTheChosenTrackOrWhatIsPlaying() {
        driver.assertShares(false, 1, SECOND, FIRST);
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndGotoCurrentTrackAnswers() {
        driver.assertRefreshExpandsAgain(Audio220210_PlaylistManager.class);
    }

    @Test
    public void cacheItemsSendDownloadAndDeleteRequests() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        // Row 2 is the "Remote" track; its uri and title are what the download and delete requests
        // must carry.
        driver.assertDownloadRequests(2, uri, "Remote");
    }

    @Test
    public void playerItemsPlayPauseRewindAndStopTheirTrack() {
        driver.assertPlaybackGroups(15, 1);
    }

    @Test
    public void trackInfoAskedWhileTheScreenTurnsShowsTheTrack() {
        driver.assertTrackInfoAskedWhileTurning(false, "Murai Batu 4: first call|A short low tone.|");
    }
}
