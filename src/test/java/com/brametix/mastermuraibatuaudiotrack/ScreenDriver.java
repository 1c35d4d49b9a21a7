package com.brametix.mastermuraibatuaudiotrack;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Uses a screen as a person does, on the host of ScreenHost: starts it from its launcher entry,
 * taps views, rows and menu entries, and reads what it shows and what it asked the services for.
 */
final class ScreenDriver<T extends Activity> {
    final Application app = RuntimeEnvironment.getApplication();
    private final Class<T> screenClass;
    T screen;
    /** Requests that reached the local server of serve(). */
    int serverHits;
    private HttpServer server;

    ScreenDriver(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    /** Starts the screen from its launcher entry; a screen started before is stopped first. */
    T start() {
        if (screen != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnStop(screen);
        }
        screen = ScreenHost.launch(screenClass);
        return screen;
    }

    AudioService service() {
        return ScreenHost.service(AudioService.class);
    }

    /** Lets the main looper and the started services run. */
    void run() {
        ScreenHost.idle();
        ScreenHost.runServices();
    }

    /** The intents with an action that the services of that class were started with. */
    List<Intent> requests(Class<?> cls) {
        List<Intent> requests = new ArrayList<>();
        for (Intent intent : ScreenHost.started) {
            if (intent.getComponent().getClassName().equals(cls.getName()) && intent.getAction() != null) {
                requests.add(intent);
            }
        }
        return requests;
    }

    /** The last word of each of those actions, e.g. [LOAD, EXPAND]. */
    String actions(Class<?> cls) {
        List<String> actions = new ArrayList<>();
        for (Intent intent : requests(cls)) {
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return actions.toString();
    }

    /** The titles of the list's tracks, in order. */
    String titles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            titles.add(adapter.getItem(i).title);
        }
        return titles.toString();
    }

    View row(int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        ScreenHost.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        run();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        run();
    }

    /** Long-presses the row and picks the context menu entry with that title. */
    void choose(int position, int title) {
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

    /** Selects a context item that the screen handles but does not add (groups 11-19). */
    void select(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        screen.onContextItemSelected(item);
        run();
    }

    /** The text of the shown views of the track-info dialog, each followed by |. */
    static String dialogText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        for (int id : new int[] {R.id.title_text, R.id.artist_text, R.id.album_text, R.id.year_text,
                R.id.shoutcast_text, R.id.description_text}) {
            TextView view = dialog.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                out.append(view.getText()).append('|');
            }
        }
        return out.toString();
    }

    /** The text the screen shared: the send intent's, also when it comes in a chooser. */
    String sharedText() {
        Intent intent = shadowOf(screen).getNextStartedActivity();
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        return (inner != null ? inner : intent).getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Whether the app may change system settings (what Settings.System.canWrite answers). */
    void writeSettings(int mode) {
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Ends what the test started: the server, and the local broadcasts of its screens. */
    void close() {
        if (server != null) {
            server.stop(0);
        }
        ScreenHost.resetBroadcasts();
    }

    /** The title each row of the list shows, each followed by |. */
    String rows() {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount(); i++) {
            out.append(((TextView) row(i).findViewById(R.id.row_title)).getText()).append('|');
        }
        return out.toString();
    }

    /**
     * What the playlist manager with that prefix broadcasts from now on, as "NAME STATUS". As
     * launch starts the local broadcasts afresh, the receiver joins the new ones when a screen is made.
     */
    List<String> news(String prefix) {
        List<String> news = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String status = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");
                news.add(intent.getAction().substring(prefix.length() + 10) + (status != null ? " " + status : ""));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle state) {
                LocalBroadcastManager broadcasts =
                        LocalBroadcastManager.getInstance(app);
                broadcasts.unregisterReceiver(receiver);
                broadcasts.registerReceiver(receiver, filter);
            }

            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        return news;
    }

    /** Long-presses the row and picks Track info, its lookup run at once: the dialog's dialogText. */
    String trackInfo(int position) {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        screen.removeDialog(2); // the screens' track-info dialog: Robolectric prepares it only when it makes it
        choose(position, R.string.audio_context_menu_track_info);
        return dialogText(ShadowDialog.getLatestDialog());
    }

    /**
     * Starts the screen and asks the first row's track info (context group 6, else the long-press
     * menu), the screen turning while its tags are still read: the turned screen, its playlist not
     * yet loaded again, shows what the row holds.
     */
    void assertTrackInfoAskedWhileTurning(boolean byGroup, String info) {
        start();
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        screen.removeDialog(2);
        if (byGroup) {
            select(6, 0);
        } else {
            choose(0, R.string.audio_context_menu_track_info);
        }
        screen = screenClass.cast(ScreenHost.controller.recreate().get());
        screen.showDialog(3); // Android shows the turned screen's dialogs again; Robolectric leaves it to the test
        ScreenHost.idle();
        assertEquals(info, dialogText(ShadowDialog.getLatestDialog()));
    }

    /** A server on 127.0.0.1 answering the n-th request with the n-th page (then the last; null: 404). */
    String serve(String... pages) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String page = pages[Math.min(serverHits++, pages.length - 1)];
            exchange.sendResponseHeaders(page != null ? 200 : 404, page != null ? page.length() : -1);
            if (page != null) {
                exchange.getResponseBody().write(page.getBytes());
            }
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    /** The default sound of that type is the asset: its MediaStore row has the type's flag and its bytes. */
    void assertSound(int type, String asset) throws IOException {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        String flag = (type == RingtoneManager.TYPE_NOTIFICATION) ? MediaStore.Audio.AudioColumns.IS_NOTIFICATION
                : (type == RingtoneManager.TYPE_ALARM) ? MediaStore.Audio.AudioColumns.IS_ALARM
                : MediaStore.Audio.AudioColumns.IS_RINGTONE;
        try (Cursor row = app.getContentResolver().query(sound, new String[] {flag}, null, null, null);
             InputStream in = app.getContentResolver().openInputStream(sound);
             InputStream original = app.getAssets().open(asset)) {
            assertTrue(row.moveToFirst());
            assertEquals(1, row.getInt(0));
            assertArrayEquals(original.readAllBytes(), in.readAllBytes());
        }
    }

    /**
     * Starts the screen with storage mounted and no leave to write settings, then makes the rows'
     * tracks ringtone, notification and alarm sound (by context groups 1-3, else by the long-press
     * menu), allowing the write-settings screen and the storage permission the first asks for. Each
     * sound must be its row's asset: row i plays tone_(i+1).wav of the folder.
     */
    void allowSoundsThroughPermissionFlow(boolean byGroup, String folder, int... rows) throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        writeSettings(AppOpsManager.MODE_ERRORED);
        start();
        int[] titles = {R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            if (byGroup) {
                select(i + 1, rows[i]);
            } else {
                choose(rows[i], titles[i]);
            }
            if (i == 0) {
                ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                        .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                ScreenHost.idle();
                Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
                assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
                assertEquals("package:" + app.getPackageName(), settings.getDataString());
                writeSettings(AppOpsManager.MODE_ALLOWED);
                shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
                assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
                shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        new int[] {PackageManager.PERMISSION_GRANTED});
                run();
            }
        }
        for (int i = 0; i < 3; i++) {
            assertSound(types[i], folder + "/tone_" + (rows[i] + 1) + ".wav");
        }
    }

    /**
     * Starts the screen and picks download (autoplay), download, cancel and delete (groups 11, 12,
     * 13, 19) for the row's url track: the cache service gets DOWNLOAD, DOWNLOAD, DELETE of that url, the first with the
     * PLAY intent of that track, which loads the screen's playlist through its manager.
     */
    void assertDownloadRequests(int position, String uri, String title) {
        start();
        for (int group : new int[] {11, 12, 13, 19}) {
            select(group, position);
        }
        String p = "com.brametix.mastermuraibatuaudiotrack.", manager = screenClass.getName() + ".PlaylistManager.";
        List<Intent> cache = requests(AudioCacheService.class);
        assertEquals("[DOWNLOAD, DOWNLOAD, DELETE]", actions(AudioCacheService.class));
        for (Intent request : cache) {
            assertEquals(uri, request.getStringExtra(p + "extra.FROM_URI"));
        }
        assertTrue(cache.get(0).getBooleanExtra(p + "extra.AUTOPLAY", false));
        assertFalse(cache.get(1).getBooleanExtra(p + "extra.AUTOPLAY", true));
        Intent play = shadowOf((PendingIntent) cache.get(0).getParcelableExtra(p + "extra.AUTOPLAY_INTENT")).getSavedIntent();
        assertEquals(p + "audio.action.PLAY", play.getAction());
        assertEquals(position, play.getIntExtra(p + "extra.TRACK_INDEX", -1));
        assertEquals(screenClass.getName(), play.getStringExtra(p + "extra.PLAYLIST_ID"));
        assertEquals(title, play.getStringExtra(p + "extra.TITLE"));
        assertEquals(manager, play.getStringExtra(p + "extra.PLAYLIST_MANAGER_PREFIX"));
        Intent load = shadowOf((PendingIntent) play.getParcelableExtra(p + "extra.PLAYLIST_LOAD_INTENT")).getSavedIntent();
        assertEquals(manager + "action.LOAD", load.getAction());
    }

    /** Starts the screen: the play group (14 or 15), then pause, rewind (18), play track (15) and stop work the row's track. */
    void assertPlaybackGroups(int play, int position) {
        start();
        AudioService audio = service();
        select(play, position);
        assertEquals(position, audio.getPlaylist().getCurrentIndex());
        assertEquals(((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter())
                .getItem(position).title, audio.getNowPlayingText());
        select(16, position);
        assertTrue(audio.isPaused());
        audio.seekTo(5000);
        select(18, position);
        assertEquals(0, audio.getCurrentPosition());
        select(15, position);
        assertTrue(audio.isPlaying());
        select(17, position);
        assertTrue(audio.isStopped());
    }

    /**
     * Taps the row of the second of three tracks and works the player bar: the time runs, blinks
     * while paused, play resumes, next and previous skip, the seek bar seeks and stop clears the title.
     */
    void assertPlayerControls(View row, String second, String third) {
        AudioService audio = service();
        row.performClick();
        run();
        assertEquals(second + " 0:00 0:30", text(R.id.track_title) + " " + text(R.id.time_current) + " " + text(R.id.time_total));
        View time = screen.findViewById(R.id.time_current);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.pause);
        assertTrue(audio.isPaused());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.INVISIBLE, time.getVisibility());
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, time.getVisibility());

        click(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.next);
        assertEquals(third, text(R.id.track_title));
        click(R.id.prev);
        assertEquals(second, text(R.id.track_title));

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        ShadowChoreographer.setFrameDelay(Duration.ZERO); // the frames drawn after the seek take no play time
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 12000, true);
        ScreenHost.idle();
        assertEquals(12000, audio.getCurrentPosition());
        assertEquals("0:12", text(R.id.time_current));

        menu(R.id.stop);
        assertTrue(audio.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    /**
     * Starts the screen: shuffle on by the menu, off and on again by its indicator; repeat round by its indicator (one
     * track, all, off), then all by the menu and round to one track: the modes end SHUFFLE, ONE_TRACK.
     */
    void cycleShuffleAndRepeat() {
        start();
        AudioService audio = service();
        menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, audio.getShuffleMode());
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        click(R.id.indicator_shuffle);
        for (Playlist.RepeatMode mode : new Playlist.RepeatMode[] {Playlist.RepeatMode.ONE_TRACK,
                Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
            click(R.id.indicator_repeat);
            assertEquals(mode, audio.getRepeatMode());
        }
        assertEquals(app.getString(R.string.repeat_is_off), ShadowToast.getTextOfLatestToast());
        menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, audio.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio.getRepeatMode());
        menu(R.id.repeat_mode_off);
        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_on);
    }

    /** Starts the screen again: the service's playlist and the toolbar's checked entries keep SHUFFLE, ONE_TRACK. */
    void assertModesKeptOnRestart() {
        start();
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service().getPlaylist().repeatMode);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getPlaylist().shuffleMode);
        Menu menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    /**
     * Starts the screen: its manager loads no file, expands the arrays and saves them; on return from
     * the background it saves, loads and saves again, and the list shows the same titles.
     */
    void assertSavedAndLoadedBackOnReturn(Class<?> manager, String titles) {
        start();
        assertEquals("[LOAD, EXPAND]", actions(manager));
        assertEquals(titles, titles());
        assertTrue(app.getFileStreamPath(screenClass.getSimpleName() + "_playlist.json").isFile());

        ScreenHost.started.clear();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnStop(screen);
        run();
        instrumentation.callActivityOnRestart(screen);
        instrumentation.callActivityOnStart(screen);
        run();
        assertEquals("[SAVE, LOAD, SAVE]", actions(manager));
        assertEquals(titles, titles());
    }

    /**
     * Starts the screen: goto current track says none is playing; refresh shows its progress view
     * while the manager expands the arrays again (EXPAND only), and hides it after.
     */
    void assertRefreshExpandsAgain(Class<?> manager) {
        start();
        menu(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        ScreenHost.started.clear();
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        run();
        assertEquals("[EXPAND]", actions(manager));
        assertFalse(refresh.isActionViewExpanded());
    }

    /**
     * Asks the track info of the live stream at that row three times, its server answering a status
     * page and then none it can use: the first shows the page's news (returned), the others only
     * what the playlist holds, the page not asked again.
     */
    String assertLiveStreamAskedUntilItsPageFails(int position, String title, String held) {
        String first = trackInfo(position);
        assertTrue(first, first.startsWith(title + "\n\nDawn chorus|Stream is online\n5 listeners (4 unique)\nPeak: 9 listeners"));
        assertEquals(held, trackInfo(position));
        assertEquals(held, trackInfo(position));
        assertEquals(2, serverHits);
        return first;
    }

    /** Starts the screen, every asset tagged with that artist and year 2022: the first row's track info shows them, no album. */
    void assertAssetTagsShown(String artist, String info) {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource("asset"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2022");
        start();
        assertEquals(info, trackInfo(0));
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.album_text).getVisibility());
    }

    /** Starts the screen, shares the row's track (context group 4, else the long-press menu), then by the menu what is playing. */
    void assertShares(boolean byGroup, int position, String track, String playing) {
        start();
        if (byGroup) {
            select(4, position);
        } else {
            choose(position, R.string.audio_context_menu_share);
        }
        assertEquals("Listening to " + track, sharedText());
        menu(R.id.share);
        assertEquals("Listening to " + playing, sharedText());
    }
}
