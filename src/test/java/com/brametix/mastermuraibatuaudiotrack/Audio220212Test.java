/*
 * Robolectric tests for the Audio220212 screen and its playlist manager. savePlaylist writes the
 * screen's playlist file from separate uri, title and type arrays with every description left
 * null, and handle runs a manager action against that file with a given max age, with no screen
 * involved. managerNews records the manager's messages named under PM in arrival order, so the
 * load-path tests compare the exact sequence. Other tests lean on ScreenDriver's shared assertions
 * for controls, tags, streams, sounds, sharing, refresh and cache requests. The static loaded
 * playlist is set to null before each test and DataSource is reset after it.
 */
package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio220212Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    /**
     * Prefix of the manager's news and action names; handle appends "action." and the action.
     */
    private static final String PM = P + "Audio220212.PlaylistManager.";
    private static final String FILE = "Audio220212_playlist.json";
    private static final String FOLDER = "Audio220212/playlist_693459_417767_220212";
    private static final String ROWS = "Murai Batu 6: first call|Murai Batu 6: second call|Murai Batu 6: third call|";

    private final ScreenDriver<Audio220212> driver = new ScreenDriver<>(Audio220212.class);
    private List<String> managerNews;

    @Before
    public void setUp() {
        // The static playlist hooks are cleared, so a list from an earlier test cannot be loaded
        // by this one.
        AudioService.onPlaylistExpanded(null);
        Audio220212_PlaylistManager.setLoadedPlaylist(null);
        // Recording starts before the first start, so index 3 is the first news of the second
        // start.
        managerNews = driver.news(PM);
    }

    @After
    public void tearDown() {
        driver.close();
        DataSource.reset();
    }

    /** Saves a playlist of the given tracks as the screen's playlist file, so the screen loads it. */
    private void savePlaylist(String[] uris, String[] titles, String[] types) throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(driver.app);
        builder.storageKey = FOLDER;
        builder.ownerClassName = Audio220212.class.getName();
        // Descriptions are a fresh array of nulls, so track info for a missing asset ends after
        // its title: "Lost call|".
        new Playlist.PlaylistLoader(builder.expand(uris, titles, new String[uris.length], types).build()).save(driver.app, FILE);
    }

    /** The manager on its own, without a screen: runs the action on the saved file. */
    private void handle(Audio220212_PlaylistManager manager, String action, long maxAge) {
        // FILENAME and MAX_AGE_MILLISECS both go on the intent; the cancel test passes 0 for the
        // age.
        manager.onHandleIntent(new Intent(PM + "action." + action, null, driver.app, Audio220212_PlaylistManager.class)
            .putExtra(P + "PlaylistManager.extra.FILENAME", FILE).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        // Runs on this thread; idle then delivers the posted news.
        ScreenHost.idle();
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedOnTheNextStart() {
        driver.start();

        assertEquals(ROWS, driver.rows());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerNews.toString());
        // The first start leaves the playlist file in the app's private files.
        assertTrue(driver.app.getFileStreamPath(FILE).exists());

        // On the second start the news after the first three reads SAVED, LOADED, SAVED, and the
        // stored status ends as SAVED.
        driver.start();

        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", managerNews.subList(3, managerNews.size()).toString());
        assertEquals(ROWS, driver.rows());
        assertEquals(PlaylistStatus.SAVED, Audio220212_PlaylistManager.getStatus(driver.app));
    }

    @Test
    public void managerCallsAPlaylistOlderThanMaxAgeStale() throws Exception {
        savePlaylist(new String[]{"tone_1.wav"}, new String[]{"Old call"}, new String[]{"asset"});
        // 30 ms of sleep against a 10 ms max age makes the file stale, so the load reports STALE.
        Thread.sleep(30);
        handle(Robolectric.buildService(Audio220212_PlaylistManager.class).create().get(), "LOAD", 10);

        assertEquals("[PLAYLIST_NOT_LOADED STALE]", managerNews.toString());
    }

    @Test
    public void managerCancelEndsALoad() throws Exception {
        savePlaylist(new String[]{"tone_1.wav"}, new String[]{"Old call"}, new String[]{"asset"});
        Audio220212_PlaylistManager manager = Robolectric.buildService(Audio220212_PlaylistManager.class).create().get();
        // This CANCEL intent has neither component nor file name, and it reaches the manager
        // before the load.
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        handle(manager, "LOAD", 0);

        assertEquals("[ERROR CANCELLED_LOADING]", managerNews.toString());
        // A cancelled load must not leave a loaded playlist behind.
        assertNull(Audio220212_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        driver.start();
        driver.assertPlayerControls(driver.row(1), "Murai Batu 6: second call", "Murai Batu 6: third call");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.cycleShuffleAndRepeat();

        // The restart must bring shuffle and repeat back from the saved file.
        driver.start();
        Playlist reloaded = Audio220212_PlaylistManager.getLoadedPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        driver.assertAssetTagsShown("Murai Batu", "Murai Batu 6: first call|Murai Batu|2022|A short low tone.|");
    }

    @Test
    public void trackInfoOfAStreamAsksItsStatusPageUntilThePageFailsAndOfAMissingAssetShowsTheTitle() throws Exception {
        // The served page holds a comma-separated status line for the live stream, which the
        // shared assertion queries until the page fails.
        String live = driver.serve("<html><body>5,1,9,32,4,128,Dawn chorus</body></html>", null);
        // Row 0 is the stream titled "Live calls", row 1 a missing asset titled "Lost call".
        savePlaylist(new String[]{live, "missing.wav"}, new String[]{"Live calls", "Lost call"}, new String[]{"stream", "asset"});
        driver.start();

        driver.assertLiveStreamAskedUntilItsPageFails(0, "Live calls", "Live calls|");
        // A missing asset with a null description shows only its title.
        assertEquals("Lost call|", driver.trackInfo(1));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        driver.allowSoundsThroughPermissionFlow(false, FOLDER, 0, 1, 2);
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        driver.assertShares(false, 2, "Murai Batu 6: third call", "Murai Batu 6: first call");
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        driver.assertRefreshExpandsAgain(Audio220212_PlaylistManager.class);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
            managerNews.toString());
        assertEquals(ROWS, driver.rows());
    }

    @Test
    public void playbackGroupsDriveTheAudioService() {
        driver.assertPlaybackGroups(15, 2);
    }

    @Test
    public void cacheGroupsSendTheirRequestsToTheCacheService() throws Exception {
        // The served content backs the cache track, whose uri and title the requests must carry.
        String uri = driver.serve("far call");
        savePlaylist(new String[]{uri}, new String[]{"Far call"}, new String[]{"url"});
        driver.assertDownloadRequests(0, uri, "Far call");
    }

    @Test
    public void trackInfoAskedWhileTheScreenTurnsShowsTheTrack() {
        driver.assertTrackInfoAskedWhileTurning(false, "Murai Batu 6: first call|A short low tone.|");
    }
}
