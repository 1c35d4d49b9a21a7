/*
 * Robolectric tests for the Audio220207 screen and its playlist manager service. setUp clears
 * static broadcast and playlist state, collects every broadcast under the manager prefix into
 * managerNews, and creates a manager. Manager tests call onHandleIntent directly through handle,
 * so each request finishes before its assertions. Screen tests start the screen through
 * ScreenDriver, and many pass screen-specific arguments to its shared assertions. Tests that reach
 * the network run a local HttpServer or point at a loopback port.
 */
package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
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
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio220207Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    /**
     * Prefix of the manager's broadcasts; managerNews holds them as the action name, followed by
     * the status when one is sent, e.g. "PLAYLIST_NOT_LOADED NOT_FOUND".
     */
    private static final String PM = P + "Audio220207.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    /**
     * Saved-playlist file name; the expand-and-save test finds it in the app's private files
     * through getFileStreamPath.
     */
    private static final String FILE = "Audio220207_playlist.json";
    /**
     * Storage key given to expanded playlists, also passed as the asset folder in the
     * sound-setting test.
     */
    private static final String FOLDER = "Audio220207/playlist_693459_417767_220207";

    private final ScreenDriver<Audio220207> driver = new ScreenDriver<>(Audio220207.class);
    private List<String> managerNews;
    private Audio220207_PlaylistManager manager;

    @Before
    public void setUp() {
        // These statics outlive a test, so without resetting them a playlist or broadcast from an
        // earlier test would leak into the next.
        ScreenHost.resetBroadcasts();
        AudioService.onPlaylistExpanded(null);
        Audio220207_PlaylistManager.setCurrentPlaylist(null);
        managerNews = driver.news(PM);
        // Only created: requests bypass the service queue and run on the test thread through
        // handle.
        manager = Robolectric.buildService(Audio220207_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        manager.onDestroy();
        driver.close();
        // Clears the file-descriptor transform and tags that the track-info test registers.
        DataSource.reset();
    }

    /**
     * Every request names the same file, so expand, save and load in one test share it.
     */
    private Intent managerIntent(String action) {
        return new Intent(PM + "action." + action, null, driver.app, Audio220207_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    /**
     * As the tests use it, 0 accepts a file of any age, while 10 after a 30 ms pause gives STALE.
     */
    private Intent load(long maxAge) {
        return managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as the screen sends it, after handing over the playlist to expand as the screen does. */
    private Intent expand(boolean save) {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(driver.app);
        template.storageKey = FOLDER;
        template.ownerClassName = Audio220207.class.getName();
        Audio220207_PlaylistManager.setCurrentPlaylist(template.build());
        // With SAVE_AFTER_EXPANDING true, PLAYLIST_SAVED follows PLAYLIST_EXPANDED, which the
        // stale and cancel tests count on when they read managerNews.get(2).
        return managerIntent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio220207_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio220207_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio220207_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio220207_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        // Runs pending work after each request, so broadcasts are in managerNews before anything
        // is asserted.
        ScreenHost.idle();
    }

    private static String uris(Playlist playlist) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            out.append(playlist.getUriAt(i)).append(' ');
        }
        // Space-joined uris; trim drops the trailing space, e.g. "tone_1.wav tone_2.wav
        // tone_3.wav".
        return out.toString().trim();
    }

    @Test
    public void toolbarShowsTheTitleAndThePlayerBarTakesTheToolbarColours() {
        Audio220207 screen = driver.start();
        android.support.v7.widget.Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertEquals(screen.getString(R.string.Audio220207_activity_title), toolbar.getTitle().toString());
        int primary = android.support.v4.content.ContextCompat.getColor(screen, R.color.primary);
        View bar = screen.findViewById(R.id.music_controls);
        assertEquals(primary, ((android.graphics.drawable.ColorDrawable) bar.getBackground()).getColor());
        assertEquals(android.graphics.Color.WHITE, ((TextView) screen.findViewById(R.id.track_title)).getCurrentTextColor());
        assertEquals(android.graphics.Color.WHITE, ((TextView) screen.findViewById(R.id.time_total)).getCurrentTextColor());
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedOnTheNextStart() {
        driver.start();

        assertEquals("Murai Batu 1: first call|Murai Batu 1: second call|Murai Batu 1: third call|", driver.rows());
        // No file exists on the first start, so loading fails with NOT_FOUND and the screen falls
        // back to expanding and saving.
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerNews.toString());
        assertTrue(driver.app.getFileStreamPath(FILE).exists());

        // A second screen on the same driver; its news starts at index 3, after the three from the
        // first start.
        driver.screen = ScreenHost.start(Audio220207.class);
        driver.run();

        assertEquals("PLAYLIST_LOADED", managerNews.get(3));
        assertFalse(managerNews.subList(3, managerNews.size()).contains("PLAYLIST_EXPANDED"));
        assertEquals("Murai Batu 1: first call|Murai Batu 1: second call|Murai Batu 1: third call|", driver.rows());
    }

    @Test
    public void managerExpandsSavesAndLoadsBackThroughItsIntents() {
        handle(expand(false));
        handle(managerIntent("SAVE"));
        // Clears the in-memory playlist so the one checked afterwards must come from the saved
        // file.
        Audio220207_PlaylistManager.setCurrentPlaylist(null);
        handle(load(0));

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", managerNews.toString());
        assertEquals("tone_1.wav tone_2.wav tone_3.wav", uris(Audio220207_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio220207_PlaylistManager.readStatus(driver.app));
    }

    @Test
    public void managerCallsAPlaylistOlderThanMaxAgeStale() throws Exception {
        handle(expand(true));
        // 30 ms is more than the 10 ms max age, so the load reports STALE at index 2, after
        // EXPANDED and SAVED.
        Thread.sleep(30);
        handle(load(10));

        assertEquals("PLAYLIST_NOT_LOADED STALE", managerNews.get(2));
    }

    @Test
    public void managerReportsAMissingFile() {
        handle(load(0));

        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND]", managerNews.toString());
    }

    @Test
    public void managerCancelEndsALoad() {
        handle(expand(true));
        // Cancel arrives through onStartCommand like a real start, before the load is handled;
        // that load then reports ERROR CANCELLED_LOADING.
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        handle(load(0));

        assertEquals("ERROR CANCELLED_LOADING", managerNews.get(2));
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        driver.start();
        driver.assertPlayerControls(driver.row(1), "Murai Batu 1: second call", "Murai Batu 1: third call");
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.cycleShuffleAndRepeat();

        // A fresh screen reloads the saved playlist, so the modes chosen before must come back
        // from the file.
        ScreenHost.start(Audio220207.class);
        driver.run();
        Playlist reloaded = Audio220207_PlaylistManager.getCurrentPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        // AsyncTasks run inline so the fetch finishes before the dialog is read. Every file
        // descriptor maps to the "asset" key, so the tags added for it are returned for an asset
        // track.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Murai Batu");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        driver.start();

        driver.select(6, 0);

        // The dialog lists title, artist, year and description; the track has no album tag, so the
        // album view is GONE.
        assertEquals("Murai Batu 1: first call|Murai Batu|2022|A short low tone.|",
            ScreenDriver.dialogText(ShadowDialog.getLatestDialog()));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoAskedWhileTheScreenTurnsShowsTheTrack() {
        driver.assertTrackInfoAskedWhileTurning(true, "Murai Batu 1: first call|A short low tone.|");
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        driver.allowSoundsThroughPermissionFlow(true, FOLDER, 0, 1, 2);
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        driver.assertShares(true, 2, "Murai Batu 1: third call", "Murai Batu 1: first call");
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        driver.assertRefreshExpandsAgain(Audio220207_PlaylistManager.class);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
            managerNews.toString());
        assertEquals("Murai Batu 1: first call|Murai Batu 1: second call|Murai Batu 1: third call|", driver.rows());
    }

    @Test
    public void playbackGroupsDriveTheAudioService() {
        driver.assertPlaybackGroups(15, 2);
    }

    /** A saved playlist of one track, which the screen loads instead of expanding its arrays. */
    private void saveOneTrack(String uri, String type) throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(driver.app);
        builder.ownerClassName = Audio220207.class.getName();
        // A one-track playlist saved under FILE, so the next start loads it instead of expanding
        // the arrays.
        new Playlist.PlaylistLoader(builder.expand(new String[]{uri}, new String[]{"Far call"}, new String[]{""},
            new String[]{type}).build()).save(driver.app, FILE);
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> asked = new ArrayList<>();
        // Port 0 lets the system choose a free port; every request is recorded and answered with
        // 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            saveOneTrack("http://127.0.0.1:" + server.getAddress().getPort() + "/live", "stream");
            driver.start();

            driver.select(6, 0);
            // Asked twice but the server sees a single request, so the failed status page is not
            // fetched again.
            driver.select(6, 0);

            assertEquals("[/7.html]", asked.toString());
            // Only the title is shown: the description is "" and the status page gave no data.
            assertEquals("Far call|", ScreenDriver.dialogText(ShadowDialog.getLatestDialog()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cacheGroupsSendTheirRequestsToTheCacheService() throws Exception {
        String uri = "http://127.0.0.1:1/far_call.mp3";
        // Saved as a "url" track so the driver can check that the cache requests carry this uri
        // and title.
        saveOneTrack(uri, "url");
        driver.assertDownloadRequests(0, uri, "Far call");
    }
}
