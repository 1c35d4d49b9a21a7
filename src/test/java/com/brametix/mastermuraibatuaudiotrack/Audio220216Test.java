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
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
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
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class Audio220216Test {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String PM = P + "Audio220216.PlaylistManager.";
    private static final String FOLDER = "Audio220216/playlist_693459_417767_220216";
    private static final String FIRST = "Murai Batu 10: first call", SECOND = "Murai Batu 10: second call",
            THIRD = "Murai Batu 10: third call";
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    private Audio220216 screen;
    private HttpServer server;

    @After
    public void tearDown() {
        DataSource.reset();
        if (server != null) {
            server.stop(0);
        }
    }

    private void start() {
        if (screen != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        }
        screen = ScreenHost.launch(Audio220216.class);
        service = ScreenHost.service(AudioService.class);
    }

    private void run() {
        ScreenHost.idle();
        ScreenHost.runServices();
    }

    private List<Intent> requests(Class<?> cls) {
        List<Intent> requests = new ArrayList<>();
        for (Intent intent : ScreenHost.started) {
            if (intent.getComponent().getClassName().equals(cls.getName())) {
                requests.add(intent);
            }
        }
        return requests;
    }

    private String managerActions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : requests(Audio220216_PlaylistManager.class)) {
            actions.add(intent.getAction().substring(PM.length() + 7));
        }
        return actions.toString();
    }

    /** The playlist file the screen loads: its two tones and a third track of that type. */
    private void savedPlaylist(String type, String uri) throws Exception {
        Playlist list = new Playlist.PlaylistExpander(Audio220216.class.getName(), FOLDER).expand(
                new String[]{"tone_1.wav", "tone_2.wav", uri}, new String[]{FIRST, SECOND, "Remote"},
                new String[]{"low", "high", "far"}, new String[]{"asset", "asset", type}).build();
        new Playlist.PlaylistLoader(list).save(app, "Audio220216_playlist.json");
    }

    /** A local status server: the first answer is a status line, later ones a page of another shape. */
    private String statusServer(int[] hits) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = (hits[0]++ == 0 ? "<html><body>5,1,9,32,4,128,Dawn chorus</body></html>"
                    : "<html><body>busy</body></html>").getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    private List<String> titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles;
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

    /** A context item the screen handles but does not add (groups 11-19). */
    private void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    /** "Track info" on a row, once its task has answered: the dialog's visible texts. */
    private String trackInfo(int position) throws Exception {
        screen.removeDialog(2);
        choose(position, R.string.audio_context_menu_track_info);
        if (screen.metadataTask != null) {
            screen.metadataTask.get();
        }
        ScreenHost.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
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
    public void playlistIsExpandedFromItsArraysSavedAndLoadedBack() {
        start();
        assertEquals("[LOAD, EXPAND]", managerActions());
        assertEquals("[" + FIRST + ", " + SECOND + ", " + THIRD + "]", titles().toString());
        assertTrue(app.getFileStreamPath("Audio220216_playlist.json").isFile());

        ScreenHost.started.clear();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(screen);
        run();
        instrumentation.callActivityOnRestart(screen);
        instrumentation.callActivityOnStart(screen);
        run();
        assertEquals("[SAVE, LOAD, SAVE]", managerActions());
        assertEquals(3, titles().size());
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
        assertTrue(service.isPaused());
        View time = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(service.isPlaying());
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
        assertTrue(service.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatFromMenuAndIndicatorsAreRemembered() {
        start();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_on);

        start();
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
        Toolbar toolbar = screen.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(toolbar.getMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAsset() throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Batu");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        start();
        assertEquals(FIRST + "|Batu|2022|A short low tone.|", trackInfo(0));
    }

    @Test
    public void liveStreamShowsItsStatusUntilItsPageIsUnusableThenIsNotAskedAgain() throws Exception {
        int[] hits = {0};
        savedPlaylist("stream", statusServer(hits));
        start();
        assertEquals("Remote\n\nDawn chorus|Stream is online\n5 listeners (4 unique)\nPeak: 9 listeners\n"
                + "Maximum: 32 listeners\n128 kbps|far|", trackInfo(2));
        assertEquals("Remote|far|", trackInfo(2));
        assertEquals("Remote|far|", trackInfo(2));
        assertEquals(2, hits[0]);
    }

    @Test
    public void trackInfoOfAMissingAssetShowsTitleAndDescriptionAndWithoutATrackSaysSo() throws Exception {
        savedPlaylist("asset", "missing.wav");
        start();
        assertEquals("Remote|far|", trackInfo(2));

        screen.showDialog(3);
        ScreenHost.idle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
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
        choose(2, R.string.audio_context_menu_alarm_sound);

        assertSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE, "tone_1.wav");
        assertSound(RingtoneManager.TYPE_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_NOTIFICATION, "tone_2.wav");
        assertSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM, "tone_3.wav");
    }

    private void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** The default sound of that type is now the track: its MediaStore row is flagged and holds the file. */
    private void assertSound(int type, String flag, String name) throws Exception {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (Cursor row = app.getContentResolver().query(sound, new String[]{flag}, null, null, null);
             InputStream in = app.getContentResolver().openInputStream(sound);
             InputStream asset = app.getAssets().open(FOLDER + "/" + name)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertTrue(Arrays.equals(asset.readAllBytes(), in.readAllBytes()));
        }
    }

    @Test
    public void shareSendsTheChosenTrackOrWhatIsPlaying() {
        start();
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to " + SECOND, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        menu(R.id.share);
        assertEquals("Listening to " + FIRST, shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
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
    public void cacheGroupsSendDownloadAndDeleteRequests() throws Exception {
        String uri = "http://127.0.0.1:1/remote.mp3";
        savedPlaylist("url", uri);
        start();
        select(11, 2);
        select(12, 2);
        select(19, 2);
        List<Intent> cache = requests(AudioCacheService.class);
        assertEquals(3, cache.size());
        Intent download = cache.get(0);
        assertEquals(P + "AudioCache.action.DOWNLOAD", download.getAction());
        assertEquals(uri, download.getStringExtra(P + "extra.FROM_URI"));
        assertTrue(download.getBooleanExtra(P + "extra.AUTOPLAY", false));
        Intent play = shadowOf((PendingIntent) download.getParcelableExtra(P + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(P + "audio.action.PLAY", play.getAction());
        assertEquals(2, play.getIntExtra(P + "extra.TRACK_INDEX", -1));
        assertEquals(Audio220216.class.getName(), play.getStringExtra(P + "extra.PLAYLIST_ID"));
        assertEquals("Remote", play.getStringExtra(P + "extra.TITLE"));
        assertEquals(PM, play.getStringExtra(P + "extra.PLAYLIST_MANAGER_PREFIX"));
        Intent load = shadowOf((PendingIntent) play.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT")).getSavedIntent();
        assertEquals(PM + "action.LOAD", load.getAction());
        assertEquals(P + "AudioCache.action.DOWNLOAD", cache.get(1).getAction());
        assertFalse(cache.get(1).getBooleanExtra(P + "extra.AUTOPLAY", true));
        assertEquals(P + "AudioCache.action.DELETE", cache.get(2).getAction());
        assertEquals(uri, cache.get(2).getStringExtra(P + "extra.FROM_URI"));
    }

    @Test
    public void playerGroupsPlayPauseRewindAndStopTheirTrack() {
        start();
        select(15, 1);
        assertEquals(SECOND, service.getNowPlayingText());
        select(16, 1);
        assertTrue(service.isPaused());
        service.seekTo(9000);
        select(18, 1);
        assertEquals(0, service.getCurrentPosition());
        select(17, 1);
        assertTrue(service.isStopped());
    }
}
