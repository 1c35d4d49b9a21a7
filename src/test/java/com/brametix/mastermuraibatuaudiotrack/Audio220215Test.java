/*
 * Robolectric tests for the Audio220215 screen and its playlist manager, which observe the manager
 * through a list of news strings the driver collects under the manager's action prefix. setUp
 * clears the static expanded-playlist callback and current playlist, and maps every file
 * descriptor to the "asset" data source, so metadata registered under that key applies to asset
 * tracks. Some tests feed intents straight to the manager service, through handle or
 * onStartCommand, to reach the stale and cancelled outcomes. Others save their own playlist with
 * savePlaylist before starting the screen.
 */
package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio220215Test {
    /**
     * P is the package prefix used in extra names; PM adds the manager's prefix, used for action
     * names and for filtering the news.
     */
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String PM = P + "Audio220215.PlaylistManager.";
    private static final String FILE = "Audio220215_playlist.json";
    private static final String FOLDER = "Audio220215/playlist_693459_417767_220215";
    /**
     * The three expanded titles, each followed by "|", the form driver.rows() is compared in.
     */
    private static final String ROWS = "Murai Batu 9: first call|Murai Batu 9: second call|Murai Batu 9: third call|";

    private final ScreenDriver<Audio220215> driver = new ScreenDriver<>(Audio220215.class);
    /**
     * One first start adds three entries here, so tests that start the screen read their own
     * entries from index 3 on.
     */
    private List<String> managerNews;

    @Before
    public void setUp() {
        // These are static, so without clearing them a playlist left by an earlier test could
        // count as already loaded.
        AudioService.onPlaylistExpanded(null);
        Audio220215_PlaylistManager.setCurrentPlaylist(null);
        managerNews = driver.news(PM);
        // Every file descriptor is read as the "asset" data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
    }

    @After
    public void tearDown() {
        driver.close();
        DataSource.reset();
    }

    /** Saves a playlist of the given tracks as the screen's playlist file, so the screen loads it. */
    private void savePlaylist(String[] uris, String[] titles, String[] types) throws Exception {
        // This uses the context constructor and then sets storageKey and ownerClassName directly,
        // where the other tests pass them to the two-argument constructor.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(driver.app);
        builder.storageKey = FOLDER;
        builder.ownerClassName = Audio220215.class.getName();
        // The descriptions array is all null, so saved tracks carry no description; that is why
        // the info below is "Live calls|" and "Lost call|" with nothing after the title.
        new Playlist.PlaylistLoader(builder.expand(uris, titles, new String[uris.length], types).build()).save(driver.app, FILE);
    }

    private Intent managerIntent(String action) {
        // For "LOAD" the action is PM + "action.LOAD"; the file-name extra is built from P +
        // "PlaylistManager.", not from PM.
        return new Intent(PM + "action." + action, null, driver.app, Audio220215_PlaylistManager.class)
            .putExtra(P + "PlaylistManager.extra.FILENAME", FILE);
    }

    /** The manager of the started screen. */
    private static void handle(Intent intent) {
        // onHandleIntent runs on the test thread; idling afterwards lets the results posted by the
        // manager reach managerNews before the assertions.
        ScreenHost.service(Audio220215_PlaylistManager.class).onHandleIntent(intent);
        ScreenHost.idle();
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedOnTheNextStart() {
        driver.start();

        assertEquals(ROWS, driver.rows());
        // On the first start no file exists, so the load reports NOT_FOUND, the playlist is
        // expanded from the arrays, and then it is saved.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerNews.toString());
        assertTrue(driver.app.getFileStreamPath(FILE).exists());

        driver.start();

        // subList(3, ...) skips the first start's three entries; the second start shows
        // PLAYLIST_LOADED where the first showed PLAYLIST_EXPANDED.
        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", managerNews.subList(3, managerNews.size()).toString());
        assertEquals(ROWS, driver.rows());
    }

    @Test
    public void managerCallsAPlaylistOlderThanMaxAgeStale() throws Exception {
        driver.start();
        // Sleeping 30 ms makes the saved file older than the 10 ms MAX_AGE below, so the load
        // reports STALE.
        Thread.sleep(30);
        handle(managerIntent("LOAD").putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", 10L));

        assertEquals("PLAYLIST_NOT_LOADED STALE", managerNews.get(3));
    }

    @Test
    public void managerCancelEndsALoad() {
        driver.start();
        // CANCEL goes through onStartCommand, so it reaches the service before the load intent is
        // handled, and that load then ends CANCELLED_LOADING.
        ScreenHost.service(Audio220215_PlaylistManager.class).onStartCommand(managerIntent("CANCEL"), 0, 1);
        handle(Audio220215_PlaylistManager.createLoadIntent(driver.app, FILE));

        assertEquals("ERROR CANCELLED_LOADING", managerNews.get(3));
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        driver.start();
        driver.assertPlayerControls(driver.row(1), "Murai Batu 9: second call", "Murai Batu 9: third call");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.cycleShuffleAndRepeat();

        driver.start();
        Playlist reloaded = Audio220215_PlaylistManager.getCurrentPlaylist();
        // cycleShuffleAndRepeat leaves SHUFFLE and ONE_TRACK; after the restart the reloaded
        // playlist still carries both.
        assertEquals("SHUFFLE ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        driver.assertAssetTagsShown("Murai Batu", "Murai Batu 9: first call|Murai Batu|2022|A short low tone.|");
    }

    @Test
    public void trackInfoOfALiveStreamAsksItsStatusPageUntilThePageFailsAndOfAMissingAssetShowsTheTitle() throws Exception {
        String live = driver.serve("<html><body>5,1,9,32,4,128,Dawn chorus</body></html>", null);
        savePlaylist(new String[]{live, "missing.wav"}, new String[]{"Live calls", "Lost call"}, new String[]{"stream", "asset"});
        driver.start();

        // Row 0 is the stream; once its page fails only its title is left, because the saved
        // descriptions are null.
        driver.assertLiveStreamAskedUntilItsPageFails(0, "Live calls", "Live calls|");
        assertEquals("Lost call|", driver.trackInfo(1));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        driver.allowSoundsThroughPermissionFlow(false, FOLDER, 0, 1, 2);
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        // Position 2 is shared as the third call, while the first call is what plays.
        driver.assertShares(false, 2, "Murai Batu 9: third call", "Murai Batu 9: first call");
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        driver.assertRefreshExpandsAgain(Audio220215_PlaylistManager.class);
        // A refresh adds a second EXPANDED and SAVED pair after the start's three entries, instead
        // of a load.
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
        // Here serve is given a single body.
        String uri = driver.serve("far call");
        savePlaylist(new String[]{uri}, new String[]{"Far call"}, new String[]{"url"});
        driver.assertDownloadRequests(0, uri, "Far call");
    }

    @Test
    public void trackInfoAskedWhileTheScreenTurnsShowsTheTrack() {
        driver.assertTrackInfoAskedWhileTurning(false, "Murai Batu 9: first call|A short low tone.|");
    }
}
