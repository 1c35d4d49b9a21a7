/*
 * Robolectric tests for the Audio220208 screen and its playlist manager service. Each test either
 * saves a playlist file itself with savePlaylist or lets the screen expand and save one, then
 * drives the screen through the shared ScreenDriver and checks rows, dialog text, shared text or
 * the recorded manager news. The news strings are collected for names starting with PM, and their
 * order is what several tests assert. setUp clears static playlist state before each test and
 * tearDown closes the driver and resets DataSource, so one test's playlist or data-source mapping
 * is not picked up by the next.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.content.Intent;
import android.media.MediaMetadataRetriever;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class Audio220208Test {
    /**
     * Package prefix that the news, action and extra names below are built from.
     */
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    /**
     * Prefix of the manager's news and action names; managerIntent appends "action." and a name
     * such as LOAD or CANCEL.
     */
    private static final String PM = P + "Audio220208.PlaylistManager.";
    /**
     * Extra keys carry no screen name, unlike PM, so they read "PlaylistManager.extra." followed
     * by the key.
     */
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * The file savePlaylist writes and managerIntent names as FILENAME, so the manager reads
     * exactly what the test saved.
     */
    private static final String FILE = "Audio220208_playlist.json";
    private static final String FOLDER = "Audio220208/playlist_693459_417767_220208";
    /**
     * The three titles, each followed by "|", in the form driver.rows() returns them.
     */
    private static final String ROWS = "Murai Batu 2: first call|Murai Batu 2: second call|Murai Batu 2: third call|";

    private final ScreenDriver<Audio220208> driver = new ScreenDriver<>(Audio220208.class);
    /**
     * Manager news in arrival order, recorded from setUp on and read whole with toString or by
     * index.
     */
    private List<String> news;
    private Audio220208_PlaylistManager manager;

    @Before
    public void setUp() {
        // Static state is cleared first so a playlist or broadcast from an earlier test cannot
        // answer for this one.
        ScreenHost.resetBroadcasts();
        AudioService.onPlaylistExpanded(null);
        Audio220208_PlaylistManager.setCurrentPlaylist(null);
        news = driver.news(PM);
        // A manager created on its own, so tests can hand it intents without a screen.
        manager = Robolectric.buildService(Audio220208_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        driver.close();
        DataSource.reset();
    }

    /** Saves the playlist the screen then loads: one track of the given type per uri. */
    private void savePlaylist(String type, String... uris) throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(driver.app);
        // storageKey and ownerClassName tie the playlist to this screen's folder and class, which
        // lets the screen load it as its own.
        builder.storageKey = FOLDER;
        builder.ownerClassName = Audio220208.class.getName();
        // Every track gets the same type.
        String[] types = new String[uris.length];
        Arrays.fill(types, type);
        // uris is passed as both uris and titles, and types fills both remaining arrays; so
        // "gone.wav" saved as "asset" later shows as "gone.wav|asset|".
        new Playlist.PlaylistLoader(builder.expand(uris, uris, types, types).build()).save(driver.app, FILE);
    }

    private Intent managerIntent(String action) {
        // An explicit intent aimed at the manager class, carrying the file name so the manager
        // reads the saved file.
        return new Intent(PM + "action." + action, null, driver.app, Audio220208_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    private static String dialogText() {
        return ScreenDriver.dialogText(ShadowDialog.getLatestDialog());
    }

    @Test
    public void playlistIsExpandedFromItsArraysSavedAndReloadedByItsManager() {
        driver.start();

        // The first start finds no file, so the news runs NOT_FOUND, EXPANDED, SAVED in that
        // order.
        assertEquals(ROWS, driver.rows());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", news.toString());

        // A second screen reads the file just saved, so the fourth news is PLAYLIST_LOADED and the
        // rows stay the same.
        driver.screen = ScreenHost.start(Audio220208.class);
        driver.run();

        assertEquals("PLAYLIST_LOADED", news.get(3));
        assertEquals(ROWS, driver.rows());
    }

    @Test
    public void managerCallsAFileOlderThanMaxAgeStale() throws Exception {
        savePlaylist("asset", "tone_1.wav");
        // 30 ms of sleep makes the file older than the 10 ms MAX_AGE given below, so the load
        // reports STALE.
        Thread.sleep(30);
        // onHandleIntent runs on this thread; idle then lets the posted news arrive before the
        // assertion.
        manager.onHandleIntent(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        ScreenHost.idle();

        assertEquals("[PLAYLIST_NOT_LOADED STALE]", news.toString());
    }

    @Test
    public void managerCancelWinsOverALoad() throws Exception {
        savePlaylist("asset", "tone_1.wav");
        // CANCEL goes through onStartCommand before LOAD is handled, so the load that follows ends
        // with CANCELLED_LOADING and no PLAYLIST_LOADED.
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        manager.onHandleIntent(managerIntent("LOAD"));
        ScreenHost.idle();

        assertEquals("[ERROR CANCELLED_LOADING]", news.toString());
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        driver.start();
        // Row 1 holds the second call; the third call is what the controls step to next.
        driver.assertPlayerControls(driver.row(1), "Murai Batu 2: second call", "Murai Batu 2: third call");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.cycleShuffleAndRepeat();

        // The restart must read shuffle and repeat back from the saved playlist; the in-memory
        // modes set by the menu are not checked.
        ScreenHost.start(Audio220208.class);
        driver.run();
        Playlist reloaded = Audio220208_PlaylistManager.getCurrentPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        // AsyncTask work runs inline, so the dialog exists when choose returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Every asset descriptor maps to the data source "asset", so the artist added for that key
        // answers for any asset track and lands between title and description.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Murai");
        driver.start();

        driver.choose(1, R.string.audio_context_menu_track_info);

        assertEquals("Murai Batu 2: second call|Murai|A short high tone.|", dialogText());
    }

    @Test
    public void trackInfoOfAnUnreadableAssetShowsTitleAndDescription() throws Exception {
        // No tags can be read from a missing asset, so the dialog holds only the title and
        // description, here the uri and its type.
        savePlaylist("asset", "gone.wav");
        driver.start();

        driver.choose(0, R.string.audio_context_menu_track_info);

        assertEquals("gone.wav|asset|", dialogText());
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The stream's uri comes from driver.serve, given no page content.
        String uri = driver.serve((String) null);
        savePlaylist("stream", uri);
        driver.start();

        driver.choose(0, R.string.audio_context_menu_track_info);
        // Asked twice, yet one server hit is expected: the second answer comes without a new
        // request.
        driver.choose(0, R.string.audio_context_menu_track_info);

        assertEquals(1, driver.serverHits);
        assertEquals(uri + "|stream|", dialogText());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        driver.allowSoundsThroughPermissionFlow(false, FOLDER, 0, 1, 2);
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        driver.start();

        // Sharing row 2 from its context menu sends that row's title; after row 1 is tapped, the
        // menu's share sends the playing track instead.
        driver.choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Murai Batu 2: third call", driver.sharedText());
        driver.row(1).performClick();
        driver.run();
        driver.menu(R.id.share);
        assertEquals("Listening to Murai Batu 2: second call", driver.sharedText());
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        driver.assertRefreshExpandsAgain(Audio220208_PlaylistManager.class);
        // Refresh adds a second EXPANDED and SAVED pair after the first start's three news items.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
            news.toString());
        assertEquals(ROWS, driver.rows());
    }

    @Test
    public void playbackGroupsDriveTheAudioService() {
        driver.assertPlaybackGroups(14, 2);
    }

    @Test
    public void cacheGroupsSendTheirRequestsToTheCacheService() throws Exception {
        String uri = "http://127.0.0.1:1/far_call.mp3";
        // The title equals the uri because savePlaylist uses uris as titles, so the uri is passed
        // twice.
        savePlaylist("url", uri);
        driver.assertDownloadRequests(0, uri, uri);
    }

    @Test
    public void trackInfoAskedWhileTheScreenTurnsShowsTheTrack() {
        driver.assertTrackInfoAskedWhileTurning(false, "Murai Batu 2: first call|A short low tone.|");
    }
}
