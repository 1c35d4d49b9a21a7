package com.brametix.mastermuraibatuaudiotrack;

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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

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

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio220208Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String PM = P + "Audio220208.PlaylistManager.";
    private static final String EXTRA = P + "PlaylistManager.extra.";
    private static final String FILE = "Audio220208_playlist.json";
    private static final String ROWS = "Murai Batu 2: first call|Murai Batu 2: second call|Murai Batu 2: third call|";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> requests = new ArrayList<>();
    private final List<String> news = new ArrayList<>();
    private AudioService audio;
    private Audio220208_PlaylistManager manager;

    @Before
    public void setUp() throws Exception {
        // The support library's broadcast manager outlives a test; the screens of earlier tests
        // must not hear this one.
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        AudioService.onPlaylistExpanded(null);
        Audio220208_PlaylistManager.setCurrentPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.onBind(null));
        manager = Robolectric.buildService(Audio220208_PlaylistManager.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(PM + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra(EXTRA + "STATUS");
                news.add(intent.getAction().substring(PM.length() + 10) + (status != null ? " " + status : ""));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        DataSource.reset();
    }

    /** The device's part: each started service gets its intent; the cache service's are kept. */
    private void runServices() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ScreenHost.idle()) {
            String name = intent.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                audio.onStartCommand(intent, 0, 1);
            } else if (name.equals(Audio220208_PlaylistManager.class.getName())) {
                manager.onHandleIntent(intent);
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
            } else if (intent.getAction() != null) {
                requests.add(intent);
            }
        }
    }

    private Audio220208 start() {
        Audio220208 screen = ScreenHost.start(Audio220208.class);
        runServices();
        return screen;
    }

    /** Saves the playlist the screen then loads: one track of the given type per uri. */
    private void savePlaylist(String type, String... uris) throws Exception {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.storageKey = "Audio220208/playlist_693459_417767_220208";
        builder.ownerClassName = Audio220208.class.getName();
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

    private void tapRow(Activity screen, int row) {
        list(screen).getChildAt(row).performClick();
        ScreenHost.idle();
        runServices();
    }

    private void menuItem(Activity screen, int id) {
        shadowOf(screen).clickMenuItem(id);
        ScreenHost.idle();
        runServices();
    }

    /** Long-presses a row and picks the context-menu entry with the given text. */
    private void longPress(Activity screen, int row, int entry) {
        list(screen).getChildAt(row).performLongClick();
        ScreenHost.idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(app.getString(entry))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        ScreenHost.idle();
        runServices();
    }

    /** A context-menu group the screen handles but does not add to the menu. */
    private void contextItem(Activity screen, int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        ScreenHost.idle();
    }

    private static String dialogText(int id) {
        View view = ShadowDialog.getLatestDialog().findViewById(id);
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    private static Intent managerIntent(String action) {
        return new Intent(PM + "action." + action, null, RuntimeEnvironment.getApplication(), Audio220208_PlaylistManager.class)
            .putExtra(EXTRA + "FILENAME", FILE);
    }

    @Test
    public void playlistIsExpandedFromItsArraysSavedAndReloadedByItsManager() {
        Audio220208 screen = start();

        assertEquals(ROWS, rows(screen));
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", news.toString());

        Audio220208 again = start();

        assertEquals("PLAYLIST_LOADED", news.get(3));
        assertEquals(ROWS, rows(again));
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
        Audio220208 screen = start();

        tapRow(screen, 1);
        assertEquals("Murai Batu 2: second call", text(screen, R.id.track_title));
        assertEquals("0:00 0:30", text(screen, R.id.time_current) + " " + text(screen, R.id.time_total));

        click(screen, R.id.pause);
        assertTrue(audio.isPaused());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.time_current).getVisibility());

        click(screen, R.id.next);
        assertEquals("Murai Batu 2: third call", text(screen, R.id.track_title));
        click(screen, R.id.prev);
        assertEquals("Murai Batu 2: second call", text(screen, R.id.track_title));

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
        Audio220208 screen = start();

        menuItem(screen, R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(screen, R.id.indicator_shuffle);

        menuItem(screen, R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());

        start();
        Playlist reloaded = Audio220208_PlaylistManager.getCurrentPlaylist();
        assertEquals("SHUFFLE ONE_TRACK", reloaded.shuffleMode + " " + reloaded.repeatMode);
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetTrack() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Murai");
        Audio220208 screen = start();

        longPress(screen, 1, R.string.audio_context_menu_track_info);

        assertEquals("Murai Batu 2: second call", dialogText(R.id.title_text));
        assertEquals("Murai", dialogText(R.id.artist_text));
        assertEquals("", dialogText(R.id.album_text));
        assertEquals("A short high tone.", dialogText(R.id.description_text));
    }

    @Test
    public void trackInfoOfAnUnreadableAssetShowsTitleAndDescription() throws Exception {
        savePlaylist("asset", "gone.wav");
        Audio220208 screen = start();

        longPress(screen, 0, R.string.audio_context_menu_track_info);

        assertEquals("gone.wav", dialogText(R.id.title_text));
        assertEquals("asset", dialogText(R.id.description_text));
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
            Audio220208 screen = start();

            longPress(screen, 0, R.string.audio_context_menu_track_info);
            longPress(screen, 0, R.string.audio_context_menu_track_info);

            assertEquals(1, asked.get());
            assertEquals("", dialogText(R.id.shoutcast_text));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void ringtoneNotificationAndAlarmSoundGoThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio220208 screen = start();

        longPress(screen, 0, R.string.audio_context_menu_ringtone);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.brametix.mastermuraibatuaudiotrack", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
            new int[] {PackageManager.PERMISSION_GRANTED});
        longPress(screen, 1, R.string.audio_context_menu_notification_sound);
        longPress(screen, 2, R.string.audio_context_menu_alarm_sound);
        runServices();

        for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
            try (InputStream in = app.getContentResolver().openInputStream(sound)) {
                assertTrue(in.read(new byte[8]) > 0);
            }
        }
    }

    @Test
    public void shareATrackAndWhatIsPlaying() {
        Audio220208 screen = start();

        longPress(screen, 2, R.string.audio_context_menu_share);
        assertEquals("Listening to Murai Batu 2: third call",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        tapRow(screen, 1);
        menuItem(screen, R.id.share);
        assertEquals("Listening to Murai Batu 2: second call",
            shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsAgainAndGotoCurrentTrackSaysNoneIsPlaying() {
        Audio220208 screen = start();

        menuItem(screen, R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());

        menuItem(screen, R.id.refresh);
        assertEquals("[PLAYLIST_NOT_LOADED NOT_FOUND, PLAYLIST_EXPANDED, PLAYLIST_SAVED, PLAYLIST_EXPANDED, PLAYLIST_SAVED]",
            news.toString());
        assertEquals(ROWS, rows(screen));
    }

    @Test
    public void playbackGroupsDriveTheAudioService() {
        Audio220208 screen = start();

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
        Audio220208 screen = start();

        contextItem(screen, 11, 0);
        contextItem(screen, 12, 0);
        contextItem(screen, 19, 0);
        runServices();

        assertEquals(3, requests.size());
        for (Intent request : requests) {
            assertEquals(AudioCacheService.class.getName(), request.getComponent().getClassName());
            assertEquals(uri, request.getStringExtra(P + "extra.FROM_URI"));
        }
        assertEquals(P + "AudioCache.action.DOWNLOAD true false", requests.get(0).getAction() + " "
            + requests.get(0).getBooleanExtra(P + "extra.AUTOPLAY", false) + " " + requests.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
        Intent play = shadowOf((PendingIntent) requests.get(0).getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY " + Audio220208.class.getName(), play.getAction() + " " + play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals(P + "AudioCache.action.DELETE", requests.get(2).getAction());
    }
}
