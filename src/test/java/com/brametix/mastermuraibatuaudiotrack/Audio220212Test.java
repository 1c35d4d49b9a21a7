package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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

import java.time.Duration;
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
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio220212Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String PM = P + "Audio220212.PlaylistManager.";
    private static final String FILE = "Audio220212_playlist.json";
    private static final String FOLDER = "Audio220212/playlist_693459_417767_220212";
    private static final String ROWS = "Murai Batu 6: first call|Murai Batu 6: second call|Murai Batu 6: third call|";

    private final ScreenDriver<Audio220212> driver = new ScreenDriver<>(Audio220212.class);
    private List<String> managerNews;

    @Before
    public void setUp() {
        AudioService.onPlaylistExpanded(null);
        Audio220212_PlaylistManager.setLoadedPlaylist(null);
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
        new Playlist.PlaylistLoader(builder.expand(uris, titles, new String[uris.length], types).build()).save(driver.app, FILE);
    }

    /** The manager on its own, without a screen: runs the action on the saved file. */
    private void handle(Audio220212_PlaylistManager manager, String action, long maxAge) {
        manager.onHandleIntent(new Intent(PM + "action." + action, null, driver.app, Audio220212_PlaylistManager.class)
            .putExtra(P + "PlaylistManager.extra.FILENAME", FILE).putExtra(P + "PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge));
        ScreenHost.idle();
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedOnTheNextStart() {
        driver.start();

        assertEquals(ROWS, driver.rows());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerNews.toString());
        assertTrue(driver.app.getFileStreamPath(FILE).exists());

        driver.start();

        assertEquals("[PLAYLIST_SAVED, PLAYLIST_LOADED, PLAYLIST_SAVED]", managerNews.subList(3, managerNews.size()).toString());
        assertEquals(ROWS, driver.rows());
        assertEquals(PlaylistStatus.SAVED, Audio220212_PlaylistManager.getStatus(driver.app));
    }

    @Test
    public void managerCallsAPlaylistOlderThanMaxAgeStale() throws Exception {
        savePlaylist(new String[]{"tone_1.wav"}, new String[]{"Old call"}, new String[]{"asset"});
        Thread.sleep(30);
        handle(Robolectric.buildService(Audio220212_PlaylistManager.class).create().get(), "LOAD", 10);

        assertEquals("[PLAYLIST_NOT_LOADED STALE]", managerNews.toString());
    }

    @Test
    public void managerCancelEndsALoad() throws Exception {
        savePlaylist(new String[]{"tone_1.wav"}, new String[]{"Old call"}, new String[]{"asset"});
        Audio220212_PlaylistManager manager = Robolectric.buildService(Audio220212_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        handle(manager, "LOAD", 0);

        assertEquals("[ERROR CANCELLED_LOADING]", managerNews.toString());
        assertNull(Audio220212_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        Audio220212 screen = driver.start();
        AudioService audio = driver.service();

        driver.row(1).performClick();
        driver.run();
        assertEquals("Murai Batu 6: second call", driver.text(R.id.track_title));
        assertEquals("0:00 0:30", driver.text(R.id.time_current) + " " + driver.text(R.id.time_total));

        driver.click(R.id.pause);
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        driver.click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        driver.click(R.id.next);
        assertEquals("Murai Batu 6: third call", driver.text(R.id.track_title));
        driver.click(R.id.prev);
        assertEquals("Murai Batu 6: second call", driver.text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        ShadowChoreographer.setFrameDelay(Duration.ZERO); // else each frame moves the clock, and the track, on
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

        driver.start();
        Playlist reloaded = Audio220212_PlaylistManager.getLoadedPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE + " " + Playlist.RepeatMode.ONE_TRACK,
            reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Murai Batu");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        driver.start();

        assertEquals("Murai Batu 6: first call|Murai Batu|2022|A short low tone.|", driver.trackInfo(0));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    @Test
    public void trackInfoOfAStreamAsksItsStatusPageUntilThePageFailsAndOfAMissingAssetShowsTheTitle() throws Exception {
        String live = driver.serve("<html><body>5,1,9,32,4,128,Dawn chorus</body></html>", null);
        savePlaylist(new String[]{live, "missing.wav"}, new String[]{"Live calls", "Lost call"}, new String[]{"stream", "asset"});
        driver.start();

        assertTrue(driver.trackInfo(0).startsWith("Live calls\n\nDawn chorus|Stream is online\n5 listeners (4 unique)\nPeak: 9 listeners"));
        driver.trackInfo(0);
        assertEquals("Live calls|", driver.trackInfo(0));
        assertEquals(2, driver.serverHits);

        assertEquals("Lost call|", driver.trackInfo(1));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio220212 screen = driver.start();

        driver.choose(0, R.string.audio_context_menu_ringtone);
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
        driver.choose(1, R.string.audio_context_menu_notification_sound);
        driver.choose(2, R.string.audio_context_menu_alarm_sound);

        driver.assertSound(RingtoneManager.TYPE_RINGTONE, FOLDER + "/tone_1.wav");
        driver.assertSound(RingtoneManager.TYPE_NOTIFICATION, FOLDER + "/tone_2.wav");
        driver.assertSound(RingtoneManager.TYPE_ALARM, FOLDER + "/tone_3.wav");
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        driver.start();

        driver.choose(2, R.string.audio_context_menu_share);
        assertEquals("Listening to Murai Batu 6: third call", driver.sharedText());
        driver.menu(R.id.share);
        assertEquals("Listening to Murai Batu 6: first call", driver.sharedText());
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        driver.start();

        driver.menu(R.id.goto_current_track);
        assertEquals(driver.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        driver.menu(R.id.refresh);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
            managerNews.toString());
        assertEquals(ROWS, driver.rows());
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

    @Test
    public void cacheGroupsSendTheirRequestsToTheCacheService() throws Exception {
        String uri = driver.serve("far call");
        savePlaylist(new String[]{uri}, new String[]{"Far call"}, new String[]{"url"});
        driver.start();

        driver.select(11, 0);
        driver.select(12, 0);
        driver.select(13, 0);
        driver.select(19, 0);

        List<Intent> cache = driver.requests(AudioCacheService.class);
        assertEquals("[DOWNLOAD, DOWNLOAD, DELETE]", driver.actions(AudioCacheService.class));
        Intent download = cache.get(0);
        assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(0, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio220212.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(PM, play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        assertEquals("Far call", play.getStringExtra(P + "extra.TITLE"));
        Intent load = shadowOf((PendingIntent) play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT")).getSavedIntent();
        assertEquals(PM + "action.LOAD", load.getAction());
        assertFalse(cache.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(uri, cache.get(2).getStringExtra(P + "extra.FROM_URI"));
    }
}
