/*
 * Tests SetRingtoneService by running it directly as an IntentService with an intent that carries
 * an AudioItem, a folder and a ringtone type, then checking what it broadcasts, stores and shows.
 * setUp gives each test fresh local broadcasts and a receiver that records each RINGTONE_SET or
 * ERROR action in sent, so one list shows every outcome in order. runRemote serves a remote track
 * from a local HTTP server only for the length of one service run. The tests cover three cases: a
 * download that becomes the alarm sound, a copy cut off partway that must leave no MediaStore row,
 * and a live stream refused with an error broadcast and toast.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Shared prefix of the service's extra keys and broadcast actions, so expected strings are
     * built the same way the intents are.
     */
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> sent = new ArrayList<>();

    @Before
    public void setUp() {
        // Without this, the support library's single LocalBroadcastManager would keep receivers
        // from earlier tests, and sent could collect their deliveries.
        ScreenHost.resetBroadcasts();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        // An intent filter has to list every category the broadcast carries, so adding this one
        // also lets actions sent with CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, filter);
    }

    private void run(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class).putExtra(P + "AUDIO_ITEM", item)
                .putExtra(P + "AUDIO_FOLDER", "unused").putExtra(P + "RINGTONE_TYPE", type);
        // handleIntent runs the work on this thread. The idle call after it then drains the main
        // looper, where queued local broadcasts and toasts are delivered before the asserts.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        ScreenHost.idle();
    }

    /** Runs the service for the remote track /calls/<name>, served on 127.0.0.1 by that handler. */
    private void runRemote(String name, String title, int type, HttpHandler handler) throws IOException {
        // Port 0 makes the system pick a free port, which is read back through
        // getAddress().getPort() to build the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/calls/" + name, handler);
        server.start();
        try {
            run(new AudioItem("http://127.0.0.1:" + server.getAddress().getPort() + "/calls/" + name, title, "",
                    AudioSource.URL), type);
        } finally {
            // Stopping in finally frees the port even when the service run throws.
            server.stop(0);
        }
    }

    @Test
    public void aRemoteTrackIsDownloadedAndBecomesTheAlarmSound() throws Exception {
        runRemote("bird.mp3", "Bird", RingtoneManager.TYPE_ALARM, exchange -> {
            exchange.sendResponseHeaders(200, 4);
            exchange.getResponseBody().write(new byte[] { 1, 2, 3, 4 });
            exchange.close();
        });
        Uri alarm = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM);
        try (InputStream in = app.getContentResolver().openInputStream(alarm)) {
            // Asking for up to 8 bytes and getting 4 shows the stored sound holds exactly the four
            // bytes that were served.
            assertEquals(4, in.read(new byte[8]));
        }
        assertEquals("[" + P + "RINGTONE_SET]", sent.toString());
    }

    @Test
    public void aRemoteTrackCutOffInTheCopyLeavesNoSoundBehind() throws Exception {
        runRemote("cut.mp3", "Cut", RingtoneManager.TYPE_RINGTONE, exchange -> {
            // A length of 0 means a chunked body, so the client can't tell the size ahead of time.
            // Throwing after the flush drops the connection partway through the body.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write(new byte[] { 1, 2, 3, 4 });
            exchange.getResponseBody().flush();
            throw new IOException("connection lost");
        });
        assertEquals("[" + P + "ERROR]", sent.toString());
        try (Cursor rows = app.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.MediaColumns.TITLE}, null, null, null)) {
            // No row may remain, so a partial download never becomes a listed sound.
            assertEquals(0, rows.getCount());
        }
    }

    @Test
    public void aLiveStreamIsRefusedWithError() {
        run(new AudioItem("http://127.0.0.1:1/live", "Live", "", AudioSource.STREAM), RingtoneManager.TYPE_RINGTONE);
        assertEquals("[" + P + "ERROR]", sent.toString());
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
    }
}
