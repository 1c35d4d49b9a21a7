package com.brametix.mastermuraibatuaudiotrack;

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

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio220208Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String PM = P + "Audio220208.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio220208_playlist.json";
    private static final String FOLDER = "Audio220208/playlist_693459_417767_220208";
    private static final String ROWS = "Murai Batu 2: first call|Murai Batu 2: second call|Murai Batu 2: third call|";

    private final ScreenDriver<Audio220208> driver = new ScreenDriver<>(Audio220208.class);
    private List<String> news;
    private Audio220208_PlaylistManager manager;

    @Before
    public void setUp() {
        ScreenHost.resetBroadcasts();
        AudioService.onPlaylistExpanded(null);
        Audio220208_PlaylistManager.setCurrentPlaylist(null);
        news = driver.news(PM);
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
        builder.storageKey = FOLDER;
        builder.ownerClassName = Audio220208.class.getName();
        String[] types = new String[uris.length];
        Arrays.fill(types, type);
        new Playlist.PlaylistLoader(builder.expand(uris, uris, types, types).build()).save(driver.app, FILE);
    }

    private Intent managerIntent(String action) {
        return new Intent(PM + "action." + action, null, driver.app, Audio220208_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    private static String dialogText() {
        return ScreenDriver.dialogText(ShadowDialog.getLatestDialog());
    }

    @Test
    public void playlistIsExpandedFromItsArraysSavedAndReloadedByItsManager() {
        driver.start();

        assertEquals(ROWS, driver.rows());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", news.toString());

        driver.screen = ScreenHost.start(Audio220208.class);
        driver.run();

        assertEquals("PLAYLIST_LOADED", news.get(3));
        assertEquals(ROWS, driver.rows());
    }

    @Test
    public void managerCallsAFileOlderThanMaxAgeStale() throws Exception {
        savePlaylist("asset", "tone_1.wav");
        Thread.sleep(30);
        manager.onHandleIntent(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        ScreenHost.idle();

        assertEquals("[PLAYLIST_NOT_LOADED STALE]", news.toString());
    }

    @Test
    public void managerCancelWinsOverALoad() throws Exception {
        savePlaylist("asset", "tone_1.wav");
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        manager.onHandleIntent(managerIntent("LOAD"));
        ScreenHost.idle();

        assertEquals("[ERROR CANCELLED_LOADING]", news.toString());
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        Audio220208 screen = driver.start();
        AudioService audio = driver.service();

        driver.row(1).performClick();
        driver.run();
        assertEquals("Murai Batu 2: second call", driver.text(R.id.track_title));
        assertEquals("0:00 0:30", driver.text(R.id.time_current) + " " + driver.text(R.id.time_total));

        driver.click(R.id.pause);
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        driver.click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        driver.click(R.id.next);
        assertEquals("Murai Batu 2: third call", driver.text(R.id.track_title));
        driver.click(R.id.prev);
        assertEquals("Murai Batu 2: second call", driver.text(R.id.track_title));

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
        assertEquals(driver.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        driver.click(R.id.indicator_shuffle);

        driver.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        ScreenHost.start(Audio220208.class);
        driver.run();
        Playlist reloaded = Audio220208_PlaylistManager.getCurrentPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Murai");
        driver.start();

        driver.choose(1, R.string.audio_context_menu_track_info);

        assertEquals("Murai Batu 2: second call|Murai|A short high tone.|", dialogText());
    }

    @Test
    public void trackInfoOfAnUnreadableAssetShowsTitleAndDescription() throws Exception {
        savePlaylist("asset", "gone.wav");
        driver.start();

        driver.choose(0, R.string.audio_context_menu_track_info);

        assertEquals("gone.wav|asset|", dialogText());
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = driver.serve((String) null);
        savePlaylist("stream", uri);
        driver.start();

        driver.choose(0, R.string.audio_context_menu_track_info);
        driver.choose(0, R.string.audio_context_menu_track_info);

        assertEquals(1, driver.serverHits);
        assertEquals(uri + "|stream|", dialogText());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio220208 screen = driver.start();

        driver.choose(0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.brametix.mastermuraibatuaudiotrack", settings.getDataString());
        driver.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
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
        assertEquals("Listening to Murai Batu 2: third call", driver.sharedText());
        driver.row(1).performClick();
        driver.run();
        driver.menu(R.id.share);
        assertEquals("Listening to Murai Batu 2: second call", driver.sharedText());
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        driver.start();

        driver.menu(R.id.goto_current_track);
        assertEquals(driver.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        driver.menu(R.id.refresh);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
            news.toString());
        assertEquals(ROWS, driver.rows());
    }

    @Test
    public void playbackGroupsDriveTheAudioService() {
        driver.start();
        AudioService audio = driver.service();

        driver.select(14, 2);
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
        String uri = "http://127.0.0.1:1/far_call.mp3";
        savePlaylist("url", uri);
        driver.start();

        driver.select(11, 0);
        driver.select(12, 0);
        driver.select(19, 0);

        List<Intent> requests = driver.requests(AudioCacheService.class);
        assertEquals(3, requests.size());
        for (Intent request : requests) {
            assertEquals(uri, request.getStringExtra(P + "extra.FROM_URI"));
        }
        assertEquals(P + "AudioCache.action.DOWNLOAD true false", requests.get(0).getAction() + " "
            + requests.get(0).getBooleanExtra(P + "extra.AUTOPLAY", false) + " " + requests.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
        Intent play = shadowOf((PendingIntent) requests.get(0).getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY " + Audio220208.class.getName(), play.getAction() + " " + play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(P + "AudioCache.action.DELETE", requests.get(2).getAction());
    }
}
