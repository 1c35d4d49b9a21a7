package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio220217Test {
    private static final String FOLDER = "Audio220217/playlist_693459_417767_220217";
    private static final String FIRST = "Murai Batu 11: first call", SECOND = "Murai Batu 11: second call",
            THIRD = "Murai Batu 11: third call";

    private final ScreenDriver<Audio220217> driver = new ScreenDriver<>(Audio220217.class);

    @After
    public void tearDown() {
        DataSource.reset();
        driver.close();
    }

    /** One view of the track-info dialog: its text, or - when it is hidden. */
    private static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    /** The row, its list laid out by hand: window frames would move the player's clock on. */
    private View row(int position) {
        RecyclerView list = driver.screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedOnTheNextStart() {
        driver.start();
        assertEquals(FIRST + "|" + SECOND + "|" + THIRD + "|", driver.rows());
        assertTrue(driver.app.getFileStreamPath("Audio220217_playlist.json").exists());

        driver.start();
        assertEquals("[LOAD, EXPAND, SAVE, LOAD, SAVE]", driver.actions(Audio220217_PlaylistManager.class));
        assertEquals(FIRST + "|" + SECOND + "|" + THIRD + "|", driver.rows());
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        driver.start();
        row(1).performClick();
        driver.run();
        assertEquals(SECOND, driver.text(R.id.track_title));
        assertEquals("0:00 0:30", driver.text(R.id.time_current) + " " + driver.text(R.id.time_total));

        driver.click(R.id.pause);
        assertTrue(driver.service().isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, driver.screen.findViewById(R.id.time_current).getVisibility());
        driver.click(R.id.play);
        assertTrue(driver.service().isPlaying());
        assertEquals(View.VISIBLE, driver.screen.findViewById(R.id.time_current).getVisibility());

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
        driver.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.service().getRepeatMode());
        driver.click(R.id.indicator_repeat);
        driver.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.service().getRepeatMode());

        driver.start();
        Playlist reloaded = Audio220217_PlaylistManager.getCurrentPlaylist();
        assertEquals("SEQUENTIAL ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        driver.start();

        driver.trackInfo(1);
        assertEquals(SECOND, dialogText(R.id.title_text));
        assertEquals("Dawn - - - A short high tone.", dialogText(R.id.album_text) + " " + dialogText(R.id.artist_text)
                + " " + dialogText(R.id.year_text) + " " + dialogText(R.id.shoutcast_text) + " " + dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamAsksUntilItsPageFailsAndOfAMissingAssetShowsTheTitle() throws Exception {
        String live = driver.serve("<html><body>5,1,9,32,4,128,Dawn chorus</body></html>", "<html><body>busy</body></html>");
        Playlist list = new Playlist.PlaylistExpander(Audio220217.class.getName(), FOLDER).expand(new String[]{live, "lost.wav"},
                new String[]{"Live calls", "Lost call"}, new String[]{"", ""}, new String[]{"stream", "asset"}).build();
        new Playlist.PlaylistLoader(list).save(driver.app, "Audio220217_playlist.json");
        driver.start();

        driver.trackInfo(0);
        assertEquals("Live calls\n\nDawn chorus", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\n5 listeners (4 unique)"));
        driver.trackInfo(0);
        driver.trackInfo(0);
        assertEquals("Live calls", dialogText(R.id.title_text));
        assertEquals(2, driver.serverHits);
        driver.trackInfo(1);
        assertEquals("Lost call", dialogText(R.id.title_text));
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        driver.writeSettings(AppOpsManager.MODE_ERRORED);
        driver.start();

        driver.select(1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(driver.screen).getNextStartedActivityForResult().intent;
        driver.writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(driver.screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(driver.screen).getLastRequestedPermission().requestCode);
        shadowOf(driver.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        driver.screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        driver.select(2, 1);
        driver.select(3, 0);

        driver.assertSound(RingtoneManager.TYPE_RINGTONE, FOLDER + "/tone_3.wav");
        driver.assertSound(RingtoneManager.TYPE_NOTIFICATION, FOLDER + "/tone_2.wav");
        driver.assertSound(RingtoneManager.TYPE_ALARM, FOLDER + "/tone_1.wav");
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        driver.start();
        driver.select(4, 1);
        assertEquals("Listening to " + SECOND, driver.sharedText());
        driver.menu(R.id.share);
        assertEquals("Listening to " + FIRST, driver.sharedText());
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        driver.start();
        driver.menu(R.id.goto_current_track);
        assertEquals(driver.app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        driver.menu(R.id.refresh);
        assertEquals("[LOAD, EXPAND, EXPAND]", driver.actions(Audio220217_PlaylistManager.class));
        assertEquals(FIRST + "|" + SECOND + "|" + THIRD + "|", driver.rows());
    }
}
