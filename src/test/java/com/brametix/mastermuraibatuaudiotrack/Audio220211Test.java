package com.brametix.mastermuraibatuaudiotrack;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio220211Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String FOLDER = "Audio220211/playlist_693459_417767_220211";
    private static final String FIRST = "Murai Batu 5: first call", SECOND = "Murai Batu 5: second call",
            THIRD = "Murai Batu 5: third call";
    private final ScreenDriver<Audio220211> driver = new ScreenDriver<>(Audio220211.class);

    @After
    public void tearDown() {
        driver.close();
    }

    /** Leaves a saved playlist file: the screen's two tones and a third track of that type. */
    private void savedPlaylist(String type, String uri) throws Exception {
        Playlist list = new Playlist.PlaylistExpander(Audio220211.class.getName(), FOLDER).expand(
                new String[]{"tone_1.wav", "tone_2.wav", uri}, new String[]{FIRST, SECOND, "Remote"},
                new String[]{"low", "high", "far"}, new String[]{"asset", "asset", type}).build();
        new Playlist.PlaylistLoader(list).save(driver.app, "Audio220211_playlist.json");
    }

    /** Picks "Track info" and lets the running fetch finish and its answer arrive. */
    private String trackInfo(int position) throws Exception {
        driver.choose(position, R.string.audio_context_menu_track_info);
        if (driver.screen.infoTask != null) {
            driver.screen.infoTask.get();
        }
        ScreenHost.idle();
        return ScreenDriver.dialogText(ShadowDialog.getLatestDialog());
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnReturn() {
        driver.start();
        assertEquals("[LOAD, EXPAND]", driver.actions(Audio220211_PlaylistManager.class));
        assertEquals("[" + FIRST + ", " + SECOND + ", " + THIRD + "]", driver.titles());
        assertTrue(new File(driver.app.getFilesDir(), "Audio220211_playlist.json").isFile());

        ScreenHost.started.clear();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(driver.screen);
        driver.run();
        instrumentation.callActivityOnRestart(driver.screen);
        instrumentation.callActivityOnStart(driver.screen);
        driver.run();
        assertEquals("[SAVE, LOAD, SAVE]", driver.actions(Audio220211_PlaylistManager.class));
        assertEquals("[" + FIRST + ", " + SECOND + ", " + THIRD + "]", driver.titles());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsPauseResumeSkipSeekAndStop() {
        driver.start();
        AudioService service = driver.service();
        driver.row(1).performClick();
        driver.run();
        assertEquals(SECOND + " 0:00 0:30", driver.text(R.id.track_title) + " " + driver.text(R.id.time_current) + " "
                + driver.text(R.id.time_total));

        driver.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        View time = driver.screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        driver.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        driver.click(R.id.next);
        assertEquals(THIRD, driver.text(R.id.track_title));
        driver.click(R.id.prev);
        assertEquals(SECOND, driver.text(R.id.track_title));

        SeekBar seekBar = driver.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ScreenHost.idle();
        assertEquals(12000, service.getCurrentPosition());
        assertEquals("0:12", driver.text(R.id.time_current));

        driver.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", driver.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.start();
        AudioService service = driver.service();
        driver.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        driver.menu(R.id.repeat_mode_single);
        driver.menu(R.id.shuffle_mode_on);

        driver.start();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        Playlist reloaded = Audio220211_PlaylistManager.getCurrentPlaylist();
        assertEquals("ONE_TRACK SHUFFLE", reloaded.repeatMode + " " + reloaded.shuffleMode);
        Toolbar toolbar = driver.screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfATrack() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Batu");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calls");
        ShadowMediaMetadataRetriever.addMetadata(uri, MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        driver.start();
        assertEquals("Remote|Batu|Calls|2022|far|", trackInfo(2));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTitleAndDescription() throws Exception {
        savedPlaylist("asset", "gone.wav");
        driver.start();
        assertEquals("Remote|far|", trackInfo(2));
    }

    @Test
    public void liveStreamWhoseStatusPageIsUnusableIsNotAskedAgain() throws Exception {
        savedPlaylist("stream", driver.serve("<html><body>not a status line</body></html>"));
        driver.start();
        assertEquals("Remote|far|", trackInfo(2));
        assertEquals("Remote|far|", trackInfo(2));
        assertEquals(1, driver.serverHits);
    }

    @Test
    public void tracksBecomeRingtoneNotificationAndAlarmSoundThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver.writeSettings(AppOpsManager.MODE_ERRORED);
        Audio220211 screen = driver.start();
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
        driver.run();
        driver.choose(1, R.string.audio_context_menu_notification_sound);
        driver.choose(0, R.string.audio_context_menu_alarm_sound);

        driver.assertSound(RingtoneManager.TYPE_RINGTONE, FOLDER + "/tone_1.wav");
        driver.assertSound(RingtoneManager.TYPE_NOTIFICATION, FOLDER + "/tone_2.wav");
        driver.assertSound(RingtoneManager.TYPE_ALARM, FOLDER + "/tone_1.wav");
    }

    @Test
    public void shareSendsTheChosenTrackOrWhatIsPlaying() {
        driver.start();
        driver.choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + SECOND, driver.sharedText());
        driver.menu(R.id.share);
        assertEquals("Listening to " + FIRST, driver.sharedText());
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndGotoCurrentTrackAnswers() {
        driver.start();
        ScreenHost.started.clear();
        driver.menu(R.id.refresh);
        assertEquals("[EXPAND]", driver.actions(Audio220211_PlaylistManager.class));
        driver.menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheItemsSendDownloadAndDeleteRequests() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        driver.start();
        driver.select(11, 2);
        driver.select(12, 2);
        driver.select(19, 2);
        List<Intent> cacheRequests = driver.requests(AudioCacheService.class);
        assertEquals(3, cacheRequests.size());
        Intent download = cacheRequests.get(0);
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio220211.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals("Remote", play.getStringExtra(P + "extra.TITLE"));
        assertEquals(P + "Audio220211.PlaylistManager.", play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        Intent load = shadowOf((PendingIntent) play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT")).getSavedIntent();
        assertEquals(P + "Audio220211.PlaylistManager.action.LOAD", load.getAction());
        assertEquals(P + "AudioCache.action.DOWNLOAD", cacheRequests.get(1).getAction());
        assertEquals(false, cacheRequests.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(P + "AudioCache.action.DELETE", cacheRequests.get(2).getAction());
        assertEquals(uri, cacheRequests.get(2).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void playerItemsPlayPauseRewindAndStopTheirTrack() {
        driver.start();
        AudioService service = driver.service();
        driver.select(15, 1);
        assertEquals(SECOND, service.getNowPlayingText());
        driver.select(16, 1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        service.seekTo(9000);
        driver.select(18, 1);
        assertEquals(0, service.getCurrentPosition());
        driver.select(17, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
