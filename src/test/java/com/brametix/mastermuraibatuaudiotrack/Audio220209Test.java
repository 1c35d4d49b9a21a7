/*
 * Robolectric tests for the Audio220209 screen and its playlist manager, covering the same ground
 * as the other screens' tests: expanding, saving and reloading the playlist, manager load
 * outcomes, player controls, modes, track info, sounds, sharing, refresh and cache requests. The
 * playlist file comes from savePlaylist or from the screen's own first start, and managerNews
 * records the manager's messages named under PM in arrival order. Unlike some sibling tests, every
 * asset descriptor is mapped to one data source in setUp, and track info is reached through
 * driver.select with a menu group and row. The static shared playlist is set to null before each
 * test, and DataSource is reset after it.
 */
package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio220209Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String PM = P + "Audio220209.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio220209_playlist.json";
    private static final String FOLDER = "Audio220209/playlist_693459_417767_220209";
    private static final String ROWS = "Murai Batu 3: first call|Murai Batu 3: second call|Murai Batu 3: third call|";

    private final ScreenDriver<Audio220209> driver = new ScreenDriver<>(Audio220209.class);
    private List<String> managerNews;
    private Audio220209_PlaylistManager manager;

    @Before
    public void setUp() {
        // The device reads every asset's descriptor as one data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ScreenHost.resetBroadcasts();
        AudioService.onPlaylistExpanded(null);
        // The shared playlist is static, so it is nulled here; otherwise a restart could show the
        // previous test's list.
        Audio220209_PlaylistManager.setSharedPlaylist(null);
        // Recording starts before anything runs, so index 3 in the reload test is the first news
        // after the initial three.
        managerNews = driver.news(PM);
        // Created directly, so handle can feed it intents without any screen.
        manager = Robolectric.buildService(Audio220209_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        driver.close();
        DataSource.reset();
    }

    /** Saves the playlist the screen then loads: the given tracks of one type. */
    private void savePlaylist(String type, String... uris) throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(driver.app);
        builder.storageKey = FOLDER;
        builder.ownerClassName = Audio220209.class.getName();
        // One type for every track.
        String[] types = new String[uris.length];
        Arrays.fill(types, type);
        // uris doubles as titles and types as descriptions, so a track saved as "gone.wav" of type
        // "asset" reads back as "gone.wav|asset|".
        new Playlist.PlaylistLoader(builder.expand(uris, uris, types, types).build()).save(driver.app, FILE);
    }

    private static String dialogText() {
        return ScreenDriver.dialogText(ShadowDialog.getLatestDialog());
    }

    private Intent managerIntent(String action) {
        // An explicit intent to the manager class, naming the test's file.
        return new Intent(PM + "action." + action, null, driver.app, Audio220209_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    private void handle(Intent intent) {
        // onHandleIntent runs on this thread, and idle then delivers the news it posted, so
        // callers can assert right after handle.
        manager.onHandleIntent(intent);
        ScreenHost.idle();
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedByItsManager() {
        driver.start();

        assertEquals(ROWS, driver.rows());
        // No file exists yet, so the first start reports NOT_FOUND, then expands and saves.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerNews.toString());

        // The second screen loads the saved file: the fourth news is PLAYLIST_LOADED, and the
        // loaded playlist's folder must be FOLDER.
        driver.screen = ScreenHost.start(Audio220209.class);
        driver.run();

        assertEquals("PLAYLIST_LOADED", managerNews.get(3));
        assertEquals(ROWS, driver.rows());
        assertEquals(FOLDER, Audio220209_PlaylistManager.getSharedPlaylist().folder);
    }

    @Test
    public void managerCallsAFileOlderThanMaxAgeStale() throws Exception {
        savePlaylist("asset", "tone_1.wav");
        // The 30 ms sleep against a 10 ms MAX_AGE makes the saved file count as stale, so the load
        // ends with STALE.
        Thread.sleep(30);
        handle(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals("[PLAYLIST_NOT_LOADED STALE]", managerNews.toString());
    }

    @Test
    public void managerCancelWinsOverALoad() throws Exception {
        savePlaylist("asset", "tone_1.wav");
        // The cancel reaches the manager through onStartCommand before the load is handled, so the
        // load reports CANCELLED_LOADING.
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        handle(managerIntent("LOAD"));

        assertEquals("[ERROR CANCELLED_LOADING]", managerNews.toString());
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        driver.start();
        // Row 1 is the second call, and the third call is expected as the next track.
        driver.assertPlayerControls(driver.row(1), "Murai Batu 3: second call", "Murai Batu 3: third call");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.cycleShuffleAndRepeat();

        // Only the reloaded playlist's modes are checked, so they must survive the save and the
        // restart.
        ScreenHost.start(Audio220209.class);
        driver.run();
        Playlist reloaded = Audio220209_PlaylistManager.getSharedPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        // AsyncTask work runs inline, so the dialog is complete when select returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The album "Calls" is registered for the shared "asset" source, so it appears between
        // title and description.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calls");
        driver.start();

        driver.select(6, 1);

        assertEquals("Murai Batu 3: second call|Calls|A short high tone.|", dialogText());
    }

    @Test
    public void trackInfoOfAnUnreadableAssetShowsTitleAndDescription() throws Exception {
        // A missing asset yields no tags, so only the title and description, here "gone.wav" and
        // "asset", appear.
        savePlaylist("asset", "gone.wav");
        driver.start();

        driver.select(6, 0);

        assertEquals("gone.wav|asset|", dialogText());
    }

    @Test
    public void trackInfoWithNothingToFetchSaysSo() {
        Audio220209 screen = driver.start();

        // Dialog 3 is shown directly, without choosing a row; the expected outcome is a toast with
        // unable_to_get_track_info instead of a dialog.
        screen.showDialog(3);
        // idle lets the toast posted by showDialog appear before it is read.
        ScreenHost.idle();

        assertEquals(driver.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The stream's uri comes from driver.serve, given no page content.
        String uri = driver.serve((String) null);
        savePlaylist("stream", uri);
        driver.start();

        driver.select(6, 0);
        // A second request for the same row must not reach the server again; serverHits stays at
        // 1.
        driver.select(6, 0);

        assertEquals(1, driver.serverHits);
        assertEquals(uri + "|stream|", dialogText());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        driver.allowSoundsThroughPermissionFlow(true, FOLDER, 0, 1, 2);
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        driver.start();

        // Sharing row 2 from the menu sends its title; after row 1 is tapped, the share action
        // sends the playing track instead.
        driver.select(4, 2);
        assertEquals("Listening to Murai Batu 3: third call", driver.sharedText());
        driver.row(1).performClick();
        driver.run();
        driver.menu(R.id.share);
        assertEquals("Listening to Murai Batu 3: second call", driver.sharedText());
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        driver.assertRefreshExpandsAgain(Audio220209_PlaylistManager.class);
        // Refresh adds a second EXPANDED and SAVED pair after the first three news items.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
            managerNews.toString());
        assertEquals(ROWS, driver.rows());
    }

    @Test
    public void playbackGroupsDriveTheAudioService() {
        driver.assertPlaybackGroups(14, 2);
    }

    @Test
    public void cacheGroupsSendTheirRequestsToTheCacheService() throws Exception {
        String uri = "http://127.0.0.1:1/far_call.mp3";
        // The uri is also the title, since savePlaylist uses uris as titles, so it is passed
        // twice.
        savePlaylist("url", uri);
        driver.assertDownloadRequests(0, uri, uri);
    }

    @Test
    public void trackInfoAskedWhileTheScreenTurnsShowsTheTrack() {
        driver.assertTrackInfoAskedWhileTurning(true, "Murai Batu 3: first call|A short low tone.|");
    }
}
