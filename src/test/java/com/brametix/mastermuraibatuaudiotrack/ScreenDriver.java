package com.brametix.mastermuraibatuaudiotrack;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
}
