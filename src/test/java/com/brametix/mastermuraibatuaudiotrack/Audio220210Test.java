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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio220210Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String FOLDER = "Audio220210/playlist_693459_417767_220210";
    private static final String FIRST = "Murai Batu 4: first call", SECOND = "Murai Batu 4: second call",
            THIRD = "Murai Batu 4: third call";
    private final ScreenDriver<Audio220210> driver = new ScreenDriver<>(Audio220210.class);

    @After
    public void tearDown() {
        driver.close();
    }

    /** Leaves the saved playlist file with the screen's two tones and a third track of that type. */
    private void savedPlaylist(String type, String uri) throws Exception {
        Playlist list = new Playlist.PlaylistExpander(Audio220210.class.getName(), FOLDER).expand(
                new String[]{"tone_1.wav", "tone_2.wav", uri}, new String[]{FIRST, SECOND, "Remote"},
                new String[]{"low", "high", "far"}, new String[]{"asset", "asset", type}).build();
        new Playlist.PlaylistLoader(list).save(driver.app, "Audio220210_playlist.json");
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnReturn() {
        driver.start();
        assertEquals("[LOAD, EXPAND]", driver.actions(Audio220210_PlaylistManager.class));
        assertEquals("[" + FIRST + ", " + SECOND + ", " + THIRD + "]", driver.titles());
        assertTrue(new File(driver.app.getFilesDir(), "Audio220210_playlist.json").isFile());

        ScreenHost.started.clear();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(driver.screen);
        driver.run();
        instrumentation.callActivityOnRestart(driver.screen);
        instrumentation.callActivityOnStart(driver.screen);
        driver.run();
        assertEquals("[SAVE, LOAD, SAVE]", driver.actions(Audio220210_PlaylistManager.class));
        assertEquals("[" + FIRST + ", " + SECOND + ", " + THIRD + "]", driver.titles());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsPauseResumeSkipSeekAndStop() {
        driver.start();
        driver.row(1).performClick();
        driver.run();
        assertEquals(SECOND + " 0:00 0:30", driver.text(R.id.track_title) + " " + driver.text(R.id.time_current) + " "
                + driver.text(R.id.time_total));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", driver.text(R.id.time_current));

        driver.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, driver.service().getPlaybackState());
        View time = driver.screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        driver.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, driver.service().getPlaybackState());
        driver.click(R.id.next);
        assertEquals(THIRD, driver.text(R.id.track_title));
        driver.click(R.id.prev);
        assertEquals(SECOND, driver.text(R.id.track_title));

        SeekBar seekBar = driver.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ScreenHost.idle();
        assertEquals(12000, driver.service().getCurrentPosition());
        assertEquals("0:12", driver.text(R.id.time_current));

        driver.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, driver.service().getPlaybackState());
        assertEquals("", driver.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.start();
        driver.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.service().getPlaylist().shuffleMode);
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.service().getPlaylist().shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.service().getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.service().getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, driver.service().getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        driver.menu(R.id.repeat_mode_single);
        driver.menu(R.id.shuffle_mode_on);

        driver.start();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.service().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.service().getPlaylist().shuffleMode);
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
        assertEquals("Remote|Batu|Calls|2022|far|", driver.trackInfo(2));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTitleAndDescription() throws Exception {
        savedPlaylist("asset", "missing.wav");
        driver.start();
        assertEquals("Remote|far|", driver.trackInfo(2));
    }

    @Test
    public void liveStreamWhoseStatusPageIsUnusableIsNotAskedAgain() throws Exception {
        savedPlaylist("stream", driver.serve("<html><body>not a status line</body></html>"));
        driver.start();
        assertEquals("Remote|far|", driver.trackInfo(2));
        assertEquals("Remote|far|", driver.trackInfo(2));
        assertEquals(1, driver.serverHits);
    }

    @Test
    public void tracksBecomeRingtoneNotificationAndAlarmSoundThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver.writeSettings(AppOpsManager.MODE_ERRORED);
        driver.start();
        driver.choose(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(driver.screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        driver.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(driver.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(driver.screen).getLastRequestedPermission().requestCode);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        driver.run();
        driver.choose(1, R.string.audio_context_menu_notification_sound);
        driver.choose(0, R.string.audio_context_menu_alarm_sound);

        driver.assertSound(RingtoneManager.TYPE_RINGTONE, FOLDER + "/tone_1.wav");
        driver.assertSound(RingtoneManager.TYPE_NOTIFICATION, FOLDER + "/tone_2.wav");
        driver.assertSound(RingtoneManager.TYPE_ALARM, FOLDER + "/tone_1.wav");
    }

    @Test
    public void refusedStoragePermissionSetsNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver.writeSettings(AppOpsManager.MODE_ALLOWED);
        driver.start();
        driver.choose(0, R.string.audio_context_menu_ringtone);
        driver.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        driver.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(driver.app, RingtoneManager.TYPE_RINGTONE));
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
        MenuItem refresh = ((Toolbar) driver.screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(driver.screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        driver.run();
        assertEquals("[EXPAND]", driver.actions(Audio220210_PlaylistManager.class));
        assertFalse(refresh.isActionViewExpanded());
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
        assertEquals(Audio220210.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals("Remote", play.getStringExtra(P + "extra.TITLE"));
        assertEquals(P + "Audio220210.PlaylistManager.", play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        Intent load = shadowOf((PendingIntent) play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT")).getSavedIntent();
        assertEquals(P + "Audio220210.PlaylistManager.action.LOAD", load.getAction());
        assertEquals(P + "AudioCache.action.DOWNLOAD", cacheRequests.get(1).getAction());
        assertFalse(cacheRequests.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(P + "AudioCache.action.DELETE", cacheRequests.get(2).getAction());
        assertEquals(uri, cacheRequests.get(2).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void playerItemsPlayPauseRewindAndStopTheirTrack() {
        driver.start();
        driver.select(15, 1);
        assertEquals(SECOND, driver.service().getNowPlayingText());
        driver.select(16, 1);
        assertEquals(AudioService.PlaybackState.Paused, driver.service().getPlaybackState());
        driver.service().seekTo(9000);
        driver.select(18, 1);
        assertEquals(0, driver.service().getCurrentPosition());
        driver.select(17, 1);
        assertEquals(AudioService.PlaybackState.Stopped, driver.service().getPlaybackState());
    }
}
