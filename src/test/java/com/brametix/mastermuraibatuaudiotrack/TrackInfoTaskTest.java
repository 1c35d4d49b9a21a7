/*
 * Robolectric tests that run MetadataFetchTask against a local HttpServer and run
 * AssetMetadataTask and HttpMetadataTask against ShadowMediaMetadataRetriever. Every callback is
 * appended to calls, and each test then asserts on that list or on its toString. The run helper
 * blocks until the background work ends and then idles the main looper, so the callbacks land
 * before the assertions. The server is started per test by serve and stopped after each test.
 */
package com.brametix.mastermuraibatuaudiotrack;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    /**
     * Holds the entries in the order they arrive: TrackInfo objects, "url code" strings from
     * onError, and TrackMetadata or null from the metadata tasks.
     */
    private final List<Object> calls = new ArrayList<>();
    /**
     * Request paths the server saw, which shows which page the task asked for instead of the
     * returned /live uri.
     */
    private final List<String> paths = new ArrayList<>();
    private HttpServer server;

    private final MetadataFetchTask.TrackInfoListener listener = new MetadataFetchTask.TrackInfoListener() {
        @Override
        public void onTrackInfo(TrackInfo info) {
            calls.add(info);
        }

        @Override
        public void onError(String url, int code) {
            calls.add(url + " " + code);
        }
    };

    /** Serves every path with the code and body; returns a stream uri on that server. */
    private String serve(int code, String body) throws Exception {
        // Port 0 lets the OS choose a free port, which is read back when the uri is built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The declared length is the UTF-8 byte count, so the client reads exactly the body.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live";
    }

    @After
    public void stopServer() {
        // Tests that never call serve leave server null.
        if (server != null) {
            server.stop(0);
        }
    }

    @SafeVarargs
    private final <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        // get() waits for the background work only; the idle then runs the result callbacks posted
        // to the main looper, and without it calls would still be empty.
        task.execute(params).get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusComesFromTheServersStatusPage() throws Exception {
        // Six numbers come first, then a title that contains a comma and an &amp; entity, so the
        // title must keep its comma and have the entity decoded.
        String uri = serve(200, "<html><body>3,1,5,100,2,128,Calls &amp; songs, live</body></html>");

        run(new MetadataFetchTask(listener), uri);

        // Exactly one request was made, and it went to /7.html rather than /live.
        assertEquals("[/7.html]", paths.toString());
        assertEquals(1, calls.size());
        TrackInfo info = (TrackInfo) calls.get(0);
        assertEquals("3 1 5 100 2 128", info.currentListeners + " " + info.status + " " + info.peakListeners
            + " " + info.maxListeners + " " + info.uniqueListeners + " " + info.bitrate);
        assertEquals("Calls & songs, live", info.getSongTitle());
    }

    @Test
    public void missingPageIsErrorMinusOneThenNull() throws Exception {
        String uri = serve(404, "not found");

        run(new MetadataFetchTask(listener), uri);

        // A non-200 status gives onError with -1, followed by onTrackInfo(null), since only that
        // method can add a null entry.
        assertEquals("[" + uri + " -1, null]", calls.toString());
    }

    @Test
    public void pageOfAnotherShapeIsErrorMinusThree() throws Exception {
        String uri = serve(200, "<html><body>Stream offline</body></html>");

        run(new MetadataFetchTask(listener), uri);

        // A 200 body without the comma-separated fields gives -3.
        assertEquals("[" + uri + " -3, null]", calls.toString());
    }

    @Test
    public void noConnectionIsErrorMinusTwo() throws Exception {
        String uri = serve(200, "");
        // Stopping the server leaves nothing listening on that port, so the connection fails and
        // the task reports -2.
        server.stop(0);

        run(new MetadataFetchTask(listener), uri);

        assertEquals("[" + uri + " -2, null]", calls.toString());
    }

    @Test
    public void cancelledTaskCallsNothingBack() throws Exception {
        String uri = serve(200, "3,1,5,100,2,128,Song");
        ExecutorService executor = Executors.newSingleThreadExecutor();

        // The cancel comes right after submission, and awaitTermination plus idle then flush
        // anything the task might still deliver.
        new MetadataFetchTask(listener).executeOnExecutor(executor, uri).cancel(true);
        executor.shutdown();
        assertTrue(executor.awaitTermination(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(calls.isEmpty());
    }

    @Test
    public void assetTagsAreRead() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
            .openFd("Audio220207/playlist_693459_417767_220207/tone_1.wav");
        // This source is built from the same descriptor, offset and length as the asset, so it
        // matches what the task opens.
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, "Murai Batu");
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, "Calls");

        run(new AssetMetadataTask(calls::add), asset);

        TrackMetadata tags = (TrackMetadata) calls.get(0);
        assertEquals("Murai Batu Calls", tags.artist + " " + tags.album);
        // No year was registered for this source.
        assertNull(tags.year);
    }

    @Test
    public void remoteFileTagsAreRead() throws Exception {
        String url = "http://127.0.0.1:1/tone.wav";
        // The metadata is keyed by this exact url string, so the task must hand the url over
        // unchanged.
        ShadowMediaMetadataRetriever.addMetadata(url, METADATA_KEY_YEAR, "2022");

        run(new HttpMetadataTask(calls::add), url);

        assertEquals("2022", ((TrackMetadata) calls.get(0)).year);
    }

    @Test
    public void unreadableFileGivesNull() throws Exception {
        String url = "http://127.0.0.1:1/tone.wav";
        // The shadow throws when this source is set, and the task turns that failure into a single
        // null result.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());

        run(new HttpMetadataTask(calls::add), url);

        assertEquals("[null]", calls.toString());
    }
}
