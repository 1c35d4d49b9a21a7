package com.brametix.mastermuraibatuaudiotrack;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class Audio220212Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String PM = P + "Audio220212.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio220212_playlist.json";
    private static final String FOLDER = "Audio220212/playlist_693459_417767_220212";
    private static final String ROWS = "Murai Batu 6: first call|Murai Batu 6: second call|Murai Batu 6: third call|";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> otherServices = new ArrayList<>();
    private final List<String> managerNews = new ArrayList<>();
    private AudioService audio;
    private Audio220212_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        newLocalBroadcasts();
        AudioService.onPlaylistExpanded(null);
        Audio220212_PlaylistManager.setLoadedPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        shadowOf(app).clearStartedServices();
        manager = Robolectric.buildService(Audio220212_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String news : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + news);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                managerNews.add(intent.getAction().substring(PM.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    /** Local broadcasts are one per process: screens of other tests must not hear this one's. */
    private static void newLocalBroadcasts() throws Exception {
        Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @After
    public void tearDown() throws Exception {
        newLocalBroadcasts();
        DataSource.reset();
    }

    /** The device's part for started services: runs each one, then lets the main looper run. */
    private void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ScreenHost.idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio220212_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
            } else {
                otherServices.add(intent);
            }
        }
    }

    private Audio220212 start() {
        Audio220212 screen = ScreenHost.start(Audio220212.class);
        runServices();
        return screen;
    }

    /** Saves a playlist of the given tracks as the screen's playlist file, so the screen loads it. */
    private void savePlaylist(String[] uris, String[] titles, String[] types) throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.storageKey = FOLDER;
        builder.ownerClassName = Audio220212.class.getName();
        new Playlist.PlaylistLoader(builder.expand(uris, titles, new String[uris.length], types).build()).save(app, FILE);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String rows(Activity screen) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            out.append(((TextView) list.getChildAt(i).findViewById(R.id.row_title)).getText()).append('|');
        }
        return out.toString();
    }

    private static void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        ScreenHost.idle();
    }

    private static void contextItem(Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        ScreenHost.idle();
    }

    /** "Track info" on a row. Robolectric prepares a dialog only when it creates it, so the last one goes first. */
    private static void trackInfo(Activity screen, int position) {
        screen.removeDialog(2);
        contextItem(screen, 6, position);
    }

    private static void menuItem(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        ScreenHost.idle();
    }

    private static String dialogText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    private void handle(String action, long maxAge) {
        manager.onHandleIntent(new Intent(PM + "action." + action, null, app, Audio220212_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE).putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge));
        ScreenHost.idle();
    }

    @Test
    public void playlistIsExpandedFromTheArraysSavedAndReloadedOnTheNextStart() {
        Audio220212 screen = start();

        assertEquals(ROWS, rows(screen));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", managerNews.toString());
        assertTrue(app.getFileStreamPath(FILE).exists());

        Audio220212 again = Robolectric.buildActivity(Audio220212.class).setup().get();
        runServices();

        assertEquals("PLAYLIST_LOADED", managerNews.get(3));
        assertFalse(managerNews.subList(3, managerNews.size()).contains("PLAYLIST_EXPANDED"));
        assertEquals(ROWS, rows(again));
        assertEquals(PlaylistStatus.SAVED, Audio220212_PlaylistManager.getStatus(app));
    }

    @Test
    public void managerCallsAPlaylistOlderThanMaxAgeStale() throws Exception {
        savePlaylist(new String[]{"tone_1.wav"}, new String[]{"Old call"}, new String[]{"asset"});
        Thread.sleep(30);
        handle("LOAD", 10);

        assertEquals("[PLAYLIST_NOT_LOADED STALE]", managerNews.toString());
    }

    @Test
    public void managerCancelEndsALoad() throws Exception {
        savePlaylist(new String[]{"tone_1.wav"}, new String[]{"Old call"}, new String[]{"asset"});
        manager.onStartCommand(new Intent(PM + "action.CANCEL"), 0, 1);
        handle("LOAD", 0);

        assertEquals("[ERROR CANCELLED_LOADING]", managerNews.toString());
        assertNull(Audio220212_PlaylistManager.getLoadedPlaylist());
    }

    @Test
    public void tapPlaysThenPauseResumeNextPreviousSeekAndStop() {
        Audio220212 screen = start();
        RecyclerView list = screen.findViewById(R.id.recycler);
        rows(screen);

        list.getChildAt(1).performClick();
        ScreenHost.idle();
        runServices();
        assertEquals("Murai Batu 6: second call", text(screen, R.id.track_title));
        assertEquals("0:00 0:30", text(screen, R.id.time_current) + " " + text(screen, R.id.time_total));

        click(screen, R.id.pause);
        runServices();
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        runServices();
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.next);
        runServices();
        assertEquals("Murai Batu 6: third call", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        runServices();
        assertEquals("Murai Batu 6: second call", text(screen, R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ScreenHost.idle();
        assertEquals(12000, audio.getCurrentPosition());
        assertEquals("0:12", text(screen, R.id.time_current));

        menuItem(screen, R.id.stop);
        runServices();
        assertTrue(audio.isStopped());
        assertEquals("", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        Audio220212 screen = start();

        menuItem(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        click(screen, R.id.indicator_shuffle);

        menuItem(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        Robolectric.buildActivity(Audio220212.class).setup();
        runServices();
        Playlist reloaded = Audio220212_PlaylistManager.getLoadedPlaylist();
        assertEquals(Playlist.ShuffleMode.SHUFFLE + " " + Playlist.RepeatMode.ONE_TRACK,
            reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Murai Batu");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        Audio220212 screen = start();

        trackInfo(screen, 0);

        assertEquals("Murai Batu 6: first call", dialogText(R.id.title_text));
        assertEquals("Murai Batu", dialogText(R.id.artist_text));
        assertEquals("2022", dialogText(R.id.year_text));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
        assertEquals("A short low tone.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAStreamAsksItsStatusPageUntilThePageFailsAndOfAMissingAssetShowsTheTitle() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        int[] asked = {0};
        server.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>5,1,9,32,4,128,Dawn chorus</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(++asked[0] == 1 ? 200 : 404, asked[0] == 1 ? page.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (asked[0] == 1) {
                    out.write(page);
                }
            }
        });
        server.start();
        try {
            savePlaylist(new String[]{"http://127.0.0.1:" + server.getAddress().getPort() + "/live", "missing.wav"},
                new String[]{"Live calls", "Lost call"}, new String[]{"stream", "asset"});
            Audio220212 screen = start();

            trackInfo(screen, 0);
            assertEquals("Live calls\n\nDawn chorus", dialogText(R.id.title_text));
            assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\n5 listeners (4 unique)\nPeak: 9 listeners"));
            trackInfo(screen, 0);
            trackInfo(screen, 0);
            assertEquals(2, asked[0]);
            assertEquals("Live calls", dialogText(R.id.title_text));

            trackInfo(screen, 1);
            assertEquals("Lost call", dialogText(R.id.title_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio220212 screen = start();

        contextItem(screen, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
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

    private void assertSound(int type, String asset) throws Exception {
        try (InputStream sound = app.getContentResolver().openInputStream(RingtoneManager.getActualDefaultRingtoneUri(app, type));
             InputStream track = app.getAssets().open(FOLDER + "/" + asset)) {
            assertArrayEquals(track.readAllBytes(), sound.readAllBytes());
        }
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        Audio220212 screen = start();

        contextItem(screen, 4, 2);
        assertEquals("Listening to Murai Batu 6: third call",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menuItem(screen, R.id.share);
        assertEquals("Listening to Murai Batu 6: first call",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        Audio220212 screen = start();

        menuItem(screen, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menuItem(screen, R.id.refresh);
        runServices();
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
            managerNews.toString());
        assertEquals(ROWS, rows(screen));
    }

    @Test
    public void playbackGroupsDriveTheAudioService() {
        Audio220212 screen = start();

        contextItem(screen, 15, 2);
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
        savePlaylist(new String[]{uri}, new String[]{"Far call"}, new String[]{"url"});
        Audio220212 screen = start();

        contextItem(screen, 11, 0);
        contextItem(screen, 12, 0);
        contextItem(screen, 13, 0);
        contextItem(screen, 19, 0);
        runServices();

        assertEquals(3, otherServices.size());
        Intent download = otherServices.get(0);
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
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
        assertFalse(otherServices.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(P + "AudioCache.action.DELETE", otherServices.get(2).getAction());
        assertEquals(uri, otherServices.get(2).getStringExtra(P + "extra.FROM_URI"));
    }
}
