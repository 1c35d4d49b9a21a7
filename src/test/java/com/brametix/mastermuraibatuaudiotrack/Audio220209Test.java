package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class Audio220209Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String PM = P + "Audio220209.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio220209_playlist.json";
    private static final String ROWS = "Murai Batu 3: first call|Murai Batu 3: second call|Murai Batu 3: third call|";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> cacheRequests = new ArrayList<>();
    private final List<String> managerNews = new ArrayList<>();
    private AudioService audio;
    private Audio220209_PlaylistManager manager;

    @Before
    public void setUp() {
        // The device reads every asset's descriptor as one data source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // A new app each test: receivers of earlier tests' screens go with the old broadcaster.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AudioService.onPlaylistExpanded(null);
        Audio220209_PlaylistManager.setSharedPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
            new ComponentName(app, AudioService.class), audio.onBind(null));
        manager = Robolectric.buildService(Audio220209_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String news : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + news);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                managerNews.add(intent.getAction().substring(PM.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** Runs each started service as the device would, then lets the main looper run. */
    private void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio220209_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            } else if (intent.getAction() != null) {
                cacheRequests.add(intent);
            }
            ScreenHost.idle();
        }
    }

    private Audio220209 start() {
        Audio220209 screen = ScreenHost.start(Audio220209.class);
        runServices();
        return screen;
    }

    /** Saves the playlist the screen then loads: the given tracks of one type. */
    private void savePlaylist(String type, String... uris) throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.storageKey = "Audio220209/playlist_693459_417767_220209";
        builder.ownerClassName = Audio220209.class.getName();
        String[] types = new String[uris.length];
        Arrays.fill(types, type);
        new Playlist.PlaylistLoader(builder.expand(uris, uris, types, types).build()).save(app, FILE);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static RecyclerView list(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static String rows(Activity screen) {
        RecyclerView list = list(screen);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append('|');
        }
        return out.toString();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ScreenHost.idle();
        runServices();
    }

    private void contextItem(Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        ScreenHost.idle();
    }

    private void menuItem(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        ScreenHost.idle();
        runServices();
    }

    private static String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static Intent managerIntent(String action) {
        return new Intent(PM + "action." + action, null, RuntimeEnvironment.getApplication(), Audio220209_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    private void handle(Intent intent) {
        manager.onHandleIntent(intent);
        ScreenHost.idle();
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedByItsManager() {
        Audio220209 screen = start();

        assertEquals(ROWS, rows(screen));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerNews.toString());

        Audio220209 again = ScreenHost.start(Audio220209.class);
        runServices();

        assertEquals("PLAYLIST_LOADED", managerNews.get(3));
        assertEquals(ROWS, rows(again));
        assertEquals("Audio220209/playlist_693459_417767_220209", Audio220209_PlaylistManager.getSharedPlaylist().folder);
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
        Audio220209 screen = start();

        list(screen).getChildAt(1).performClick();
        ScreenHost.idle();
        runServices();
        assertEquals("Murai Batu 3: second call", text(screen, R.id.track_title));
        assertEquals("0:00 0:30", text(screen, R.id.time_current) + " " + text(screen, R.id.time_total));

        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.next);
        assertEquals("Murai Batu 3: third call", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Murai Batu 3: second call", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ScreenHost.idle();
        assertEquals(12000, audio.getCurrentPosition());
        assertEquals("0:12", text(screen, R.id.time_current));

        menuItem(screen, R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        Audio220209 screen = start();

        menuItem(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        menuItem(screen, R.id.shuffle_mode_off);
        click(screen, R.id.indicator_shuffle);

        menuItem(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        menuItem(screen, R.id.repeat_mode_off);
        menuItem(screen, R.id.repeat_mode_single);

        ScreenHost.start(Audio220209.class);
        runServices();
        Playlist reloaded = Audio220209_PlaylistManager.getSharedPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Calls");
        Audio220209 screen = start();

        contextItem(screen, 6, 1);

        assertEquals("Murai Batu 3: second call", dialogText(R.id.title_text));
        assertEquals("Calls", dialogText(R.id.album_text));
        assertEquals("", dialogText(R.id.artist_text));
        assertEquals("A short high tone.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAnUnreadableAssetShowsTitleAndDescription() throws Exception {
        savePlaylist("asset", "gone.wav");
        Audio220209 screen = start();

        contextItem(screen, 6, 0);

        assertEquals("gone.wav", dialogText(R.id.title_text));
        assertEquals("asset", dialogText(R.id.description_text));
        assertEquals("", dialogText(R.id.album_text));
    }

    @Test
    public void trackInfoWithNothingToFetchSaysSo() {
        Audio220209 screen = start();

        screen.showDialog(3);
        ScreenHost.idle();

        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aLiveStreamWithoutAStatusPageIsNotAskedAgain() throws Exception {
        AtomicInteger asked = new AtomicInteger();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            asked.incrementAndGet();
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        server.start();
        try {
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            savePlaylist("stream", "http://127.0.0.1:" + server.getAddress().getPort() + "/live");
            Audio220209 screen = start();

            contextItem(screen, 6, 0);
            contextItem(screen, 6, 0);

            assertEquals(1, asked.get());
            assertEquals("", dialogText(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio220209 screen = start();

        contextItem(screen, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:" + P.substring(0, P.length() - 1), settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[]{PackageManager.PERMISSION_GRANTED});
        contextItem(screen, 2, 1);
        contextItem(screen, 3, 2);
        runServices();

        assertSound(RingtoneManager.TYPE_RINGTONE, "tone_1.wav");
        assertSound(RingtoneManager.TYPE_NOTIFICATION, "tone_2.wav");
        assertSound(RingtoneManager.TYPE_ALARM, "tone_3.wav");
    }

    /** The type's default sound is a copy of the track. */
    private void assertSound(int type, String file) throws IOException {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream copy = app.getContentResolver().openInputStream(sound);
             InputStream track = app.getAssets().open("Audio220209/playlist_693459_417767_220209/" + file)) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        Audio220209 screen = start();

        contextItem(screen, 4, 2);
        assertEquals("Listening to Murai Batu 3: third call",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        list(screen).getChildAt(1).performClick();
        ScreenHost.idle();
        runServices();
        menuItem(screen, R.id.share);
        assertEquals("Listening to Murai Batu 3: second call",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        Audio220209 screen = start();

        menuItem(screen, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menuItem(screen, R.id.refresh);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
            managerNews.toString());
        assertEquals(ROWS, rows(screen));
    }

    @Test
    public void playbackGroupsDriveTheAudioService() {
        Audio220209 screen = start();

        contextItem(screen, 14, 2);
        runServices();
        assertEquals(2, audio.getPlaylist().getCurrentIndex());
        contextItem(screen, 16, 2);
        runServices();
        assertTrue(audio.isPaused());
        audio.seekTo(5000);
        contextItem(screen, 18, 2);
        assertEquals(0, audio.getCurrentPosition());
        contextItem(screen, 17, 2);
        runServices();
        assertTrue(audio.isStopped());
    }

    @Test
    public void cacheGroupsSendTheirRequestsToTheCacheService() throws Exception {
        String uri = "http://127.0.0.1/far_call.mp3";
        savePlaylist("url", uri);
        Audio220209 screen = start();

        contextItem(screen, 11, 0);
        contextItem(screen, 12, 0);
        contextItem(screen, 13, 0);
        contextItem(screen, 19, 0);
        runServices();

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
