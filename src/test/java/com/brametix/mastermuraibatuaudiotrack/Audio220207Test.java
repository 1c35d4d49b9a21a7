package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio220207Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String PM = P + "Audio220207.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio220207_playlist.json";
    private static final String FOLDER = "Audio220207/playlist_693459_417767_220207";

    private final ScreenDriver<Audio220207> driver = new ScreenDriver<>(Audio220207.class);
    private List<String> managerNews;
    private Audio220207_PlaylistManager manager;

    @Before
    public void setUp() {
        ScreenHost.resetBroadcasts();
        AudioService.onPlaylistExpanded(null);
        Audio220207_PlaylistManager.setCurrentPlaylist(null);
        managerNews = driver.news(PM);
        manager = Robolectric.buildService(Audio220207_PlaylistManager.class).create().get();
    }

    @After
    public void tearDown() {
        manager.onDestroy();
        driver.close();
        DataSource.reset();
    }

    private Intent managerIntent(String action) {
        return new Intent(PM + "action." + action, null, driver.app, Audio220207_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    private Intent load(long maxAge) {
        return managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    /** EXPAND as the screen sends it, after handing over the playlist to expand as the screen does. */
    private Intent expand(boolean save) {
        Playlist.PlaylistExpander template = new Playlist.PlaylistExpander(driver.app);
        template.storageKey = FOLDER;
        template.ownerClassName = Audio220207.class.getName();
        Audio220207_PlaylistManager.setCurrentPlaylist(template.build());
        return managerIntent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio220207_track_files)
            .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio220207_track_titles)
            .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio220207_track_descriptions)
            .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio220207_track_types)
            .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        ScreenHost.idle();
    }

    private static String uris(Playlist playlist) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < playlist.size(); i++) {
            out.append(playlist.getUriAt(i)).append(' ');
        }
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
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerNews.toString());
        assertTrue(driver.app.getFileStreamPath(FILE).exists());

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
        Audio220207_PlaylistManager.setCurrentPlaylist(null);
        handle(load(0));

        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_LOADED]", managerNews.toString());
        assertEquals("tone_1.wav tone_2.wav tone_3.wav", uris(Audio220207_PlaylistManager.getCurrentPlaylist()));
        assertEquals(PlaylistStatus.FRESH, Audio220207_PlaylistManager.readStatus(driver.app));
    }

    @Test
    public void managerCallsAPlaylistOlderThanMaxAgeStale() throws Exception {
        handle(expand(true));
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
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        handle(load(0));

        assertEquals("ERROR CANCELLED_LOADING", managerNews.get(2));
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        Audio220207 screen = driver.start();
        AudioService audio = driver.service();

        driver.row(1).performClick();
        driver.run();
        assertEquals("Murai Batu 1: second call", driver.text(R.id.track_title));
        assertEquals("0:00 0:30", driver.text(R.id.time_current) + " " + driver.text(R.id.time_total));

        driver.click(R.id.pause);
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        driver.click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        driver.click(R.id.next);
        assertEquals("Murai Batu 1: third call", driver.text(R.id.track_title));
        driver.click(R.id.prev);
        assertEquals("Murai Batu 1: second call", driver.text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        ShadowChoreographer.setFrameDelay(Duration.ZERO); // the frames drawn after the seek take no play time
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ScreenHost.idle();
        assertEquals(12000, audio.getCurrentPosition());
        assertEquals("0:12", driver.text(R.id.time_current));

        driver.menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", driver.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.start();
        AudioService audio = driver.service();

        driver.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        driver.click(R.id.indicator_shuffle);

        driver.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        ScreenHost.start(Audio220207.class);
        driver.run();
        Playlist reloaded = Audio220207_PlaylistManager.getCurrentPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE + " " + Playlist.RepeatMode.ONE_TRACK,
            reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        DataSource tags = DataSource.toDataSource("asset");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Murai Batu");
        ShadowMediaMetadataRetriever.addMetadata(tags, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        driver.start();

        driver.select(6, 0);

        assertEquals("Murai Batu 1: first call|Murai Batu|2022|A short low tone.|",
            ScreenDriver.dialogText(ShadowDialog.getLatestDialog()));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio220207 screen = driver.start();

        driver.select(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        driver.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[]{PackageManager.PERMISSION_GRANTED});
        driver.select(2, 1);
        driver.select(3, 2);

        driver.assertSound(RingtoneManager.TYPE_RINGTONE, FOLDER + "/tone_1.wav");
        driver.assertSound(RingtoneManager.TYPE_NOTIFICATION, FOLDER + "/tone_2.wav");
        driver.assertSound(RingtoneManager.TYPE_ALARM, FOLDER + "/tone_3.wav");
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        driver.start();

        driver.select(4, 2);
        assertEquals("Listening to Murai Batu 1: third call", driver.sharedText());
        driver.menu(R.id.share);
        assertEquals("Listening to Murai Batu 1: first call", driver.sharedText());
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        driver.start();

        driver.menu(R.id.goto_current_track);
        assertEquals(driver.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        driver.menu(R.id.refresh);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
            managerNews.toString());
        assertEquals("Murai Batu 1: first call|Murai Batu 1: second call|Murai Batu 1: third call|", driver.rows());
    }

    @Test
    public void playbackGroupsDriveTheAudioService() {
        driver.start();
        AudioService audio = driver.service();

        driver.select(15, 2);
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        driver.select(16, 2);
        assertTrue(audio.isPaused());
        audio.seekTo(5000);
        driver.select(18, 2);
        assertEquals(0, audio.getCurrentPosition());
        driver.select(17, 2);
        assertTrue(audio.isStopped());
    }

    /** A saved playlist of one track, which the screen loads instead of expanding its arrays. */
    private void saveOneTrack(String uri, String type) throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(driver.app);
        builder.ownerClassName = Audio220207.class.getName();
        new Playlist.PlaylistLoader(builder.expand(new String[]{uri}, new String[]{"Far call"}, new String[]{""},
            new String[]{type}).build()).save(driver.app, FILE);
    }

    @Test
    public void aStreamWhoseStatusPageFailsIsNotAskedAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        List<String> asked = new ArrayList<>();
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
            driver.select(6, 0);

            assertEquals("[/7.html]", asked.toString());
            assertEquals("Far call|", ScreenDriver.dialogText(ShadowDialog.getLatestDialog()));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void cacheGroupsSendTheirRequestsToTheCacheService() throws Exception {
        String uri = "http://127.0.0.1:1/far_call.mp3";
        saveOneTrack(uri, "url");
        driver.start();

        driver.select(11, 0);
        driver.select(12, 0);
        driver.select(13, 0);
        driver.select(19, 0);

        List<Intent> requests = driver.requests(AudioCacheService.class);
        assertEquals(3, requests.size());
        Intent download = requests.get(0);
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(Audio220207.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertNotNull(play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT"));
        assertFalse(requests.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(P + "AudioCache.action.DELETE", requests.get(2).getAction());
        assertEquals(uri, requests.get(2).getStringExtra(P + "extra.FROM_URI"));
    }
}
