package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import java.util.Arrays;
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
        Audio220209_PlaylistManager.setSharedPlaylist(null);
        managerNews = driver.news(PM);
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
        String[] types = new String[uris.length];
        Arrays.fill(types, type);
        new Playlist.PlaylistLoader(builder.expand(uris, uris, types, types).build()).save(driver.app, FILE);
    }

    private static String dialogText() {
        return ScreenDriver.dialogText(ShadowDialog.getLatestDialog());
    }

    private Intent managerIntent(String action) {
        return new Intent(PM + "action." + action, null, driver.app, Audio220209_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        ScreenHost.idle();
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedByItsManager() {
        driver.start();

        assertEquals(ROWS, driver.rows());
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerNews.toString());

        driver.screen = ScreenHost.start(Audio220209.class);
        driver.run();

        assertEquals("PLAYLIST_LOADED", managerNews.get(3));
        assertEquals(ROWS, driver.rows());
        assertEquals(FOLDER, Audio220209_PlaylistManager.getSharedPlaylist().folder);
    }

    @Test
    public void managerCallsAFileOlderThanMaxAgeStale() throws Exception {
        savePlaylist("asset", "tone_1.wav");
        Thread.sleep(30);
        handle(managerIntent("LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));

        assertEquals("[PLAYLIST_NOT_LOADED STALE]", managerNews.toString());
    }

    @Test
    public void managerCancelWinsOverALoad() throws Exception {
        savePlaylist("asset", "tone_1.wav");
        manager.onStartCommand(managerIntent("CANCEL"), 0, 1);
        handle(managerIntent("LOAD"));

        assertEquals("[ERROR CANCELLED_LOADING]", managerNews.toString());
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        Audio220209 screen = driver.start();
        AudioService audio = driver.service();

        driver.row(1).performClick();
        driver.run();
        assertEquals("Murai Batu 3: second call", driver.text(R.id.track_title));
        assertEquals("0:00 0:30", driver.text(R.id.time_current) + " " + driver.text(R.id.time_total));

        driver.click(R.id.pause);
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        driver.click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        driver.click(R.id.next);
        assertEquals("Murai Batu 3: third call", driver.text(R.id.track_title));
        driver.click(R.id.prev);
        assertEquals("Murai Batu 3: second call", driver.text(R.id.track_title));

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
        driver.menu(R.id.shuffle_mode_off);
        driver.click(R.id.indicator_shuffle);

        driver.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        driver.menu(R.id.repeat_mode_off);
        driver.menu(R.id.repeat_mode_single);

        ScreenHost.start(Audio220209.class);
        driver.run();
        Playlist reloaded = Audio220209_PlaylistManager.getSharedPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calls");
        driver.start();

        driver.select(6, 1);

        assertEquals("Murai Batu 3: second call|Calls|A short high tone.|", dialogText());
    }

    @Test
    public void trackInfoOfAnUnreadableAssetShowsTitleAndDescription() throws Exception {
        savePlaylist("asset", "gone.wav");
        driver.start();

        driver.select(6, 0);

        assertEquals("gone.wav|asset|", dialogText());
    }

    @Test
    public void trackInfoWithNothingToFetchSaysSo() {
        Audio220209 screen = driver.start();

        screen.showDialog(3);
        ScreenHost.idle();

        assertEquals(driver.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String uri = driver.serve((String) null);
        savePlaylist("stream", uri);
        driver.start();

        driver.select(6, 0);
        driver.select(6, 0);

        assertEquals(1, driver.serverHits);
        assertEquals(uri + "|stream|", dialogText());
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio220209 screen = driver.start();

        driver.select(1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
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
        assertEquals("Listening to Murai Batu 3: third call", driver.sharedText());
        driver.row(1).performClick();
        driver.run();
        driver.menu(R.id.share);
        assertEquals("Listening to Murai Batu 3: second call", driver.sharedText());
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
        driver.select(13, 0);
        driver.select(19, 0);

        List<Intent> cacheRequests = driver.requests(AudioCacheService.class);
        assertEquals(3, cacheRequests.size());
        Intent download = cacheRequests.get(0);
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(Audio220209.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(PM, play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        Intent load = shadowOf((PendingIntent) play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT")).getSavedIntent();
        assertEquals(PM + "action.LOAD", load.getAction());
        assertFalse(cacheRequests.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(P + "AudioCache.action.DELETE", cacheRequests.get(2).getAction());
        assertEquals(uri, cacheRequests.get(2).getStringExtra(P + "extra.FROM_URI"));
    }
}
