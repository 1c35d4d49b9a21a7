/*
 * Robolectric tests of the download cache service, run against a local HttpServer that serves one
 * fixed body either as audio or as an HTML page. The service is driven with intents through
 * onStartCommand, and the FileDownloader, AudioCacheUpdater, AudioCacheSaver and AudioCacheLoader
 * intents it starts are taken from the shadow application's started-service queue and run by hand
 * with onHandleIntent. Idling the main looper afterwards delivers the posted results. Tests check
 * cache item states, the files in the cache folder, broadcasts of the autoplay pending intent, and
 * cache maps kept statically per file name through getCacheMap and putCacheMap.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    /**
     * The same bytes are served on both paths, so only the Content-Type header tells the audio
     * response from the page.
     */
    private static final byte[] TRACK = "ID3 not really an mp3".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String track;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        // Clears broadcasts left by earlier tests, so the anyMatch checks see only this test's.
        ScreenHost.resetBroadcasts();
        // Port 0 lets the system pick a free port; the track URI is then built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/track.mp3", exchange -> reply(exchange, "audio/mpeg"));
        server.createContext("/page.mp3", exchange -> reply(exchange, "text/html; charset=utf-8"));
        server.start();
        track = "http://127.0.0.1:" + server.getAddress().getPort() + "/track.mp3";
        // The service is only created, not started; each test sends its own intents.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // The length is known, so the response is sent with a fixed Content-Length.
        exchange.sendResponseHeaders(200, TRACK.length);
        exchange.getResponseBody().write(TRACK);
        exchange.close();
    }

    /** Sends the service a DOWNLOAD intent; returns the FileDownloader intent it started. */
    private Intent requestDownload(String uri, PendingIntent autoplay) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD")
                .putExtra(P + "extra.FROM_URI", uri)
                .putExtra(P + "extra.AUTOPLAY", autoplay != null)
                .putExtra(P + "extra.AUTOPLAY_INTENT", autoplay);
        service.onStartCommand(intent, 0, 1);
        // This is null when the service started nothing, which is what the already-cached test
        // expects.
        return shadowOf(app).getNextStartedService();
    }

    private void runDownloader(Intent download) {
        // A new FileDownloader handles the intent on the test thread; idling then delivers what it
        // posted back to the service.
        Robolectric.buildService(FileDownloader.class).create().get().onHandleIntent(download);
        ScreenHost.idle();
    }

    @Test
    public void downloadEndsInCacheFolderAndStartsAutoplay() throws IOException {
        // The test sees that autoplay ran by finding the test.AUTOPLAY action among the
        // broadcasts.
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        runDownloader(requestDownload(track, autoplay));

        File file = new File(service.getCachePath(track));
        assertEquals(new File(service.cacheMap.getDirectory()), file.getParentFile());
        assertArrayEquals(TRACK, Files.readAllBytes(file.toPath()));
        assertTrue(service.getCacheItem(track).downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(track).state);
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cachedTrackIsNotDownloadedAgain() throws IOException {
        // The path, the downloaded flag and the file on disk are all set first, so the request
        // below finds the track already cached.
        service.cacheMap.setCachePath(track, service.cacheMap.createCachePath(track));
        service.setDownloaded(track, true);
        File file = new File(service.getCachePath(track));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), TRACK);

        assertNull(requestDownload(track, null));
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(track).state);
        assertNull(shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void cancelledDownloadEndsCancelled() {
        Intent download = requestDownload(track, null);
        service.cancelDownload(track);
        Intent cancel = shadowOf(app).getNextStartedService();
        // Building the downloader with the cancel intent and running startCommand delivers the
        // cancel before onHandleIntent handles the download, which then ends CANCELLED and leaves
        // no file.
        Robolectric.buildService(FileDownloader.class, cancel).create().startCommand(0, 1).get()
                .onHandleIntent(download);
        ScreenHost.idle();

        assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(track).state);
        assertFalse(new File(service.getCachePath(track)).exists());
    }

    @Test
    public void missingTrackEndsError() {
        // No context is registered for missing.mp3, so the server answers 404 and the item ends in
        // ERROR.
        String missing = track.replace("track.mp3", "missing.mp3");
        runDownloader(requestDownload(missing, null));

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(missing).state);
    }

    @Test
    public void htmlPageIsRefused() {
        // page.mp3 returns the same bytes but as text/html, and the item ends in ERROR with no
        // file kept.
        String page = track.replace("track.mp3", "page.mp3");
        runDownloader(requestDownload(page, null));

        assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(page).state);
        assertFalse(new File(service.getCachePath(page)).exists());
    }

    @Test
    public void deleteRemovesTheFile() {
        runDownloader(requestDownload(track, null));
        File file = new File(service.getCachePath(track));
        // AsyncTask work runs inline on the calling thread, so the delete is done by the time the
        // looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        service.onStartCommand(new Intent(P + "AudioCache.action.DELETE")
                .putExtra(P + "extra.FROM_URI", track), 0, 2);
        ScreenHost.idle();

        assertFalse(file.exists());
        assertFalse(service.getCacheItem(track).downloaded);
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(track).state);
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() {
        service.setCurrentFile("first_cache.dat");
        // setCurrentFile starts a service intent of its own; taking it off the queue here means
        // requestDownload returns the downloader's intent.
        shadowOf(app).getNextStartedService();
        PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"),
                PendingIntent.FLAG_IMMUTABLE);
        Intent download = requestDownload(track, autoplay);
        // The current file changes while the download is pending; clearing the queue means the
        // next started service is the updater's intent that the downloader started.
        service.setCurrentFile("second_cache.dat");
        shadowOf(app).clearStartedServices();
        runDownloader(download);
        Robolectric.buildService(AudioCacheUpdater.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        ScreenHost.idle();

        // The result is written to the first file's map, so the now-current map does not track the
        // URI.
        assertFalse(service.isTracked(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED,
                AudioCacheService.getCacheMap("first_cache.dat").getStatus(track));
        assertTrue(app.getFileStreamPath("first_cache.dat").exists());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "test.AUTOPLAY".equals(intent.getAction())));
    }

    @Test
    public void savedMapLoadsBack() {
        service.setCurrentFile("test_cache.dat");
        // The loader intent started by setCurrentFile is kept to be run after the map is saved.
        Intent load = shadowOf(app).getNextStartedService();
        service.setStatus(track, CacheItem.CacheState.QUEUED);
        service.setProgress(track, 42);
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE"), 0, 2);
        Robolectric.buildService(AudioCacheSaver.class).create().get()
                .onHandleIntent(shadowOf(app).getNextStartedService());
        // Clearing the static entry makes the loader read the saved file, so it yields a new map
        // object rather than the service's one.
        AudioCacheService.putCacheMap("test_cache.dat", null);
        Robolectric.buildService(AudioCacheLoader.class).create().get().onHandleIntent(load);

        AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
        assertNotSame(service.cacheMap, loaded);
        assertEquals(CacheItem.CacheState.QUEUED, loaded.getStatus(track));
        assertEquals(42, loaded.getCacheItem(track).progress);
        // Once idled, the service adopts the map the loader produced.
        ScreenHost.idle();
        assertSame(loaded, service.cacheMap);
    }
}
