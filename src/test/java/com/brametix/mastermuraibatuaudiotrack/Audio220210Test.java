package com.brametix.mastermuraibatuaudiotrack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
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
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio220210 screen;
    private HttpServer server;
    private int serverHits;

    @After
    public void tearDown() {
        // Local broadcasts are one per process: later tests must not reach this test's screens.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        if (server != null) {
            server.stop(0);
        }
    }

    /** Starts the screen from its launcher entry with the app's services running. */
    private void start() {
        if (screen != null) {
            // The screen before it stops, so that it no longer takes the new one's broadcasts.
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        }
        screen = ScreenHost.launch(Audio220210.class);
        service = ScreenHost.service(AudioService.class);
    }

    private void run() {
        ScreenHost.idle();
        ScreenHost.runServices();
    }

    /** The intents run on that service class, with an action. */
    private List<Intent> requests(Class<?> cls) {
        List<Intent> requests = new ArrayList<>();
        for (Intent intent : ScreenHost.started) {
            if (intent.getComponent().getClassName().equals(cls.getName()) && intent.getAction() != null) {
                requests.add(intent);
            }
        }
        return requests;
    }

    private String managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : requests(Audio220210_PlaylistManager.class)) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions.toString();
    }

    /** Leaves the saved playlist file with the screen's two tones and a third track of that type. */
    private void savedPlaylist(String type, String uri) throws Exception {
        Playlist list = new Playlist.PlaylistExpander(Audio220210.class.getName(), FOLDER).expand(
                new String[]{"tone_1.wav", "tone_2.wav", uri}, new String[]{FIRST, SECOND, "Remote"},
                new String[]{"low", "high", "far"}, new String[]{"asset", "asset", type}).build();
        new Playlist.PlaylistLoader(list).save(app, "Audio220210_playlist.json");
    }

    /** A local server answering every request with the body; returns a uri on it. */
    private String serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            serverHits++;
            exchange.sendResponseHeaders(200, body.length());
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private String titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles.toString();
    }

    private View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        ScreenHost.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    private void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    private void choose(int position, int title) {
        row(position).performLongClick();
        ScreenHost.idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = menu.getListView();
        for (int i = 0; i < items.getCount(); i++) {
            if (((MenuItem) items.getItemAtPosition(i)).getTitle().equals(screen.getString(title))) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        run();
    }

    /** Selects a context item the screen handles but does not add (groups 11-19). */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    /** Lets the running track-info task finish and its answer arrive. */
    private void finishTrackInfo() throws Exception {
        AsyncTask<?, ?, ?> task = screen.metadataTask;
        if (task != null) {
            task.get();
        }
        ScreenHost.idle();
    }

    private String dialogText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[]{R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                out.append(view.getText()).append('|');
            }
        }
        return out.toString();
    }

    @Test
    public void playlistIsExpandedSavedAndLoadedBackOnReturn() {
        start();
        assertEquals("[LOAD, EXPAND]", managerActions());
        assertEquals("[" + FIRST + ", " + SECOND + ", " + THIRD + "]", titles());
        assertTrue(new File(app.getFilesDir(), "Audio220210_playlist.json").isFile());

        ScreenHost.started.clear();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(screen);
        run();
        instrumentation.callActivityOnRestart(screen);
        instrumentation.callActivityOnStart(screen);
        run();
        assertEquals("[SAVE, LOAD, SAVE]", managerActions());
        assertEquals("[" + FIRST + ", " + SECOND + ", " + THIRD + "]", titles());
    }

    @Test
    public void tappedTrackPlaysAndTheControlsPauseResumeSkipSeekAndStop() {
        start();
        row(1).performClick();
        run();
        assertEquals(SECOND + " 0:00 0:30", text(R.id.track_title) + " " + text(R.id.time_current) + " "
                + text(R.id.time_total));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));

        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        View time = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getPlaybackState());
        click(R.id.next);
        assertEquals(THIRD, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(SECOND, text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ScreenHost.idle();
        assertEquals(12000, service.getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        start();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);

        start();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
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
        start();
        choose(2, R.string.audio_context_menu_track_info);
        finishTrackInfo();
        assertEquals("Remote|Batu|Calls|2022|far|", dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTitleAndDescription() throws Exception {
        savedPlaylist("asset", "missing.wav");
        start();
        choose(2, R.string.audio_context_menu_track_info);
        assertEquals("Remote|far|", dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void liveStreamWhoseStatusPageIsUnusableIsNotAskedAgain() throws Exception {
        savedPlaylist("stream", serve("<html><body>not a status line</body></html>"));
        start();
        choose(2, R.string.audio_context_menu_track_info);
        finishTrackInfo();
        assertEquals("Remote|far|", dialogText(ShadowDialog.getLatestDialog()));
        choose(2, R.string.audio_context_menu_track_info);
        finishTrackInfo();
        assertEquals(1, serverHits);
        assertEquals("Remote|far|", dialogText(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void tracksBecomeRingtoneNotificationAndAlarmSoundThroughThePermissionFlow() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        choose(0, R.string.audio_context_menu_ringtone);
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ScreenHost.idle();
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        run();
        choose(1, R.string.audio_context_menu_notification_sound);
        choose(0, R.string.audio_context_menu_alarm_sound);

        assertSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "tone_1.wav");
        assertSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "tone_2.wav");
        assertSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "tone_1.wav");
    }

    @Test
    public void refusedStoragePermissionSetsNoSound() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ALLOWED);
        start();
        choose(0, R.string.audio_context_menu_ringtone);
        screen.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The sound of that type is now the track: its MediaStore row is flagged and holds the file. */
    private void assertSound(int type, String flag, String name) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{flag}, null, null, null);
             InputStream in = app.getContentResolver().openInputStream(sound);
             InputStream asset = app.getAssets().open(FOLDER + "/" + name)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertEquals(asset.available(), in.available());
        }
    }

    @Test
    public void shareSendsTheChosenTrackOrWhatIsPlaying() {
        start();
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + SECOND,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        assertEquals("Listening to " + FIRST,
                shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainAndGotoCurrentTrackAnswers() {
        start();
        ScreenHost.started.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertEquals("[EXPAND]", managerActions());
        assertFalse(refresh.isActionViewExpanded());
        menu(R.id.goto_current_track);
        assertEquals("No track is playing.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cacheItemsSendDownloadAndDeleteRequests() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        start();
        select(11, 2);
        select(12, 2);
        select(19, 2);
        List<Intent> cacheRequests = requests(AudioCacheService.class);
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
        start();
        select(15, 1);
        assertEquals(SECOND, service.getNowPlayingText());
        select(16, 1);
        assertEquals(AudioService.PlaybackState.Paused, service.getPlaybackState());
        service.seekTo(9000);
        select(18, 1);
        assertEquals(0, service.getCurrentPosition());
        select(17, 1);
        assertEquals(AudioService.PlaybackState.Stopped, service.getPlaybackState());
    }
}
