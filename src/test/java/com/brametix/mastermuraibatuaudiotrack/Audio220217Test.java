package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio220217Test {
    private static final String PM = "com.brametix.mastermuraibatuaudiotrack.Audio220217.PlaylistManager.action.";
    private static final String FOLDER = "Audio220217/playlist_693459_417767_220217";
    private static final String FIRST = "Murai Batu 11: first call", SECOND = "Murai Batu 11: second call",
            THIRD = "Murai Batu 11: third call";

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio220217 screen;
    private AudioService audio;

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Starts the screen as the launcher does, the one before it stopped. */
    private void start() {
        if (screen != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        }
        screen = ScreenHost.launch(Audio220217.class);
        audio = ScreenHost.service(AudioService.class);
    }

    private String managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : ScreenHost.started) {
            if (intent.getAction().startsWith(PM)) {
                actions.add(intent.getAction().substring(PM.length()));
            }
        }
        return actions.toString();
    }

    private String rows() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            out.append(((TextView) row(i).findViewById(R.id.row_title)).getText()).append('|');
        }
        return out.toString();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(View view) {
        view.performClick();
        ScreenHost.idle();
        ScreenHost.runServices();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        ScreenHost.idle();
        ScreenHost.runServices();
    }

    private void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        ScreenHost.idle();
        ScreenHost.runServices();
    }

    /** "Track info" on a row; Robolectric prepares a dialog only when it creates it. */
    private String trackInfo(int position) {
        screen.removeDialog(2);
        contextItem(6, position);
        return dialogText(R.id.title_text);
    }

    private static String dialogText(int id) {
        TextView view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "-";
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedOnTheNextStart() {
        start();
        assertEquals(FIRST + "|" + SECOND + "|" + THIRD + "|", rows());
        assertTrue(app.getFileStreamPath("Audio220217_playlist.json").exists());

        start();
        assertEquals("[LOAD, EXPAND, SAVE, LOAD, SAVE]", managerActions());
        assertEquals(FIRST + "|" + SECOND + "|" + THIRD + "|", rows());
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        start();
        click(row(1));
        assertEquals(SECOND, text(R.id.track_title));
        assertEquals("0:00 0:30", text(R.id.time_current) + " " + text(R.id.time_total));

        click(screen.findViewById(R.id.pause));
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());
        click(screen.findViewById(R.id.play));
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen.findViewById(R.id.next));
        assertEquals(THIRD, text(R.id.track_title));
        click(screen.findViewById(R.id.prev));
        assertEquals(SECOND, text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ScreenHost.idle();
        assertEquals(12000, audio.getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        start();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(screen.findViewById(R.id.indicator_shuffle));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(screen.findViewById(R.id.indicator_repeat));
        click(screen.findViewById(R.id.indicator_repeat));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        start();
        Playlist reloaded = Audio220217_PlaylistManager.getCurrentPlaylist();
        assertEquals("SEQUENTIAL ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        start();

        assertEquals(SECOND, trackInfo(1));
        assertEquals("Dawn - - - A short high tone.", dialogText(R.id.album_text) + " " + dialogText(R.id.artist_text)
                + " " + dialogText(R.id.year_text) + " " + dialogText(R.id.shoutcast_text) + " " + dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfALiveStreamAsksUntilItsPageFailsAndOfAMissingAssetShowsTheTitle() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] asked = {0};
        server.createContext("/", exchange -> {
            byte[] page = (++asked[0] == 1 ? "<html><body>5,1,9,32,4,128,Dawn chorus</body></html>"
                    : "<html><body>busy</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        server.start();
        try {
            Playlist list = new Playlist.PlaylistExpander(Audio220217.class.getName(), FOLDER).expand(
                    new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/live", "lost.wav"},
                    new String[]{"Live calls", "Lost call"}, new String[]{"", ""}, new String[]{"stream", "asset"}).build();
            new Playlist.PlaylistLoader(list).save(app, "Audio220217_playlist.json");
            start();

            assertEquals("Live calls\n\nDawn chorus", trackInfo(0));
            assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\n5 listeners (4 unique)"));
            trackInfo(0);
            assertEquals("Live calls", trackInfo(0));
            assertEquals(2, asked[0]);
            assertEquals("Lost call", trackInfo(1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        start();

        contextItem(1, 2);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        contextItem(2, 1);
        contextItem(3, 0);
        ScreenHost.runServices();

        assertSound(RingtoneManager.TYPE_RINGTONE, "tone_3.wav");
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "tone_2.wav");
        assertSound(RingtoneManager.TYPE_ALARM, "tone_1.wav");
    }

    /** The default sound of the type is a copy of the track. */
    private void assertSound(int type, String track) throws Exception {
        try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type));
             InputStream asset = app.getAssets().open(FOLDER + "/" + track)) {
            assertArrayEquals(asset.readAllBytes(), sound.readAllBytes());
        }
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        start();
        contextItem(4, 1);
        assertEquals("Listening to " + SECOND, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        assertEquals("Listening to " + FIRST, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        start();
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menu(R.id.refresh);
        assertEquals("[LOAD, EXPAND, EXPAND]", managerActions());
        assertEquals(FIRST + "|" + SECOND + "|" + THIRD + "|", rows());
    }
}
