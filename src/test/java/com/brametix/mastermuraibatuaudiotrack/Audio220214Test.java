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
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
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
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio220214Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String FOLDER = "Audio220214/playlist_693459_417767_220214";
    private static final String FIRST = "Murai Batu 8: first call", SECOND = "Murai Batu 8: second call",
            THIRD = "Murai Batu 8: third call";
    private final ScreenDriver<Audio220214> driver = new ScreenDriver<>(Audio220214.class);

    @After
    public void tearDown() {
        DataSource.reset();
        driver.close();
    }

    /** Leaves a saved playlist of the first tone and one track of that type for the screen to load. */
    private void savedPlaylist(String type, String uri) throws Exception {
        Playlist list = new Playlist.PlaylistExpander(Audio220214.class.getName(), FOLDER).expand(
                new String[]{"tone_1.wav", uri}, new String[]{FIRST, "Remote"}, new String[]{"low", "far"},
                new String[]{"asset", type}).build();
        new Playlist.PlaylistLoader(list).save(driver.app, "Audio220214_playlist.json");
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndLoadedBackOnReturn() {
        driver.start();
        assertEquals("[LOAD, EXPAND]", driver.actions(Audio220214_PlaylistManager.class));
        assertEquals("[" + FIRST + ", " + SECOND + ", " + THIRD + "]", driver.titles());
        assertTrue(new File(driver.app.getFilesDir(), "Audio220214_playlist.json").isFile());

        ScreenHost.started.clear();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(driver.screen);
        driver.run();
        instrumentation.callActivityOnRestart(driver.screen);
        instrumentation.callActivityOnStart(driver.screen);
        driver.run();
        assertEquals("[SAVE, LOAD, SAVE]", driver.actions(Audio220214_PlaylistManager.class));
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
        assertTrue(driver.service().isPaused());
        View time = driver.screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        driver.click(R.id.play);
        assertTrue(driver.service().isPlaying());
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
        assertTrue(driver.service().isStopped());
        assertEquals("", driver.text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        driver.start();
        driver.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.service().getShuffleMode());
        driver.click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.service().getShuffleMode());
        assertEquals(driver.app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());

        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.service().getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.service().getRepeatMode());
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, driver.service().getRepeatMode());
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
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Batu");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        driver.start();
        assertEquals(FIRST + "|Batu|2022|A short low tone.|", driver.trackInfo(0));
    }

    @Test
    public void trackInfoOfALiveStreamAsksItsStatusPageUntilThePageFails() throws Exception {
        savedPlaylist("stream", driver.serve("<html><body>5,1,9,32,4,128,Dawn chorus</body></html>", null));
        driver.start();
        assertTrue(driver.trackInfo(1).startsWith("Remote\n\nDawn chorus|Stream is online\n5 listeners (4 unique)\n"));
        driver.trackInfo(1);
        assertEquals("Remote|far|", driver.trackInfo(1));
        assertEquals(2, driver.serverHits);
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTheTitleAndWithoutATrackSaysSo() throws Exception {
        savedPlaylist("asset", "missing.wav");
        driver.start();
        assertEquals("Remote|far|", driver.trackInfo(1));

        driver.screen.removeDialog(3);
        driver.screen.showDialog(3);
        ScreenHost.idle();
        assertEquals(driver.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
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
        Intent settings = shadowOf(driver.screen).getNextStartedActivityForResult().intent;
        assertEquals("package:" + driver.app.getPackageName(), settings.getDataString());
        driver.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(driver.screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(driver.screen).getLastRequestedPermission().requestCode);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        driver.run();
        driver.choose(1, R.string.audio_context_menu_notification_sound);
        driver.choose(2, R.string.audio_context_menu_alarm_sound);

        driver.assertSound(RingtoneManager.TYPE_RINGTONE, FOLDER + "/tone_1.wav");
        driver.assertSound(RingtoneManager.TYPE_NOTIFICATION, FOLDER + "/tone_2.wav");
        driver.assertSound(RingtoneManager.TYPE_ALARM, FOLDER + "/tone_3.wav");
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
        assertEquals("[EXPAND]", driver.actions(Audio220214_PlaylistManager.class));
        assertFalse(refresh.isActionViewExpanded());
        assertEquals("[" + FIRST + ", " + SECOND + ", " + THIRD + "]", driver.titles());
        driver.menu(R.id.goto_current_track);
        assertEquals(driver.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheItemsSendDownloadAndDeleteRequests() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        driver.start();
        driver.select(11, 1);
        driver.select(12, 1);
        driver.select(19, 1);
        List<Intent> cacheRequests = driver.requests(AudioCacheService.class);
        assertEquals(3, cacheRequests.size());
        Intent download = cacheRequests.get(0);
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio220214.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals("Remote", play.getStringExtra(P + "extra.TITLE"));
        assertEquals(P + "Audio220214.PlaylistManager.", play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        Intent load = shadowOf((PendingIntent) play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT")).getSavedIntent();
        assertEquals(P + "Audio220214.PlaylistManager.action.LOAD", load.getAction());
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
        assertTrue(driver.service().isPaused());
        driver.service().seekTo(9000);
        driver.select(18, 1);
        assertEquals(0, driver.service().getCurrentPosition());
        driver.select(17, 1);
        assertTrue(driver.service().isStopped());
    }
}
