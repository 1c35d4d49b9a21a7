/*
 * Downloads one remote file per start intent on the IntentService's single worker thread, taking
 * intents in arrival order. The body is written to TO_PATH plus ".part" and renamed to TO_PATH
 * only after the last byte is written, so TO_PATH does not hold a half-written body. Each step
 * goes out as a local broadcast whose action ends in DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED
 * or ERROR, and which carries every extra of the start intent plus byte counts. Cancels are stored
 * on the main thread in a map that the worker checks before connecting and before each chunk.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH, one download at a time, and reports each step as a local
 * broadcast carrying the start intent's extras. A CANCEL for a uri stops every download of it that
 * was started before the cancel.
 */
public class FileDownloader extends IntentService {

    /**
     * Every extra name starts with this prefix. FROM_URI, TO_PATH, TIMESTAMP, ACCEPT_HEADER and
     * UNACCEPTABLE_MIME_TYPES come in on the start intent; ERROR_MESSAGE, PROGRESS_BYTES and
     * TOTAL_BYTES are added for the broadcasts.
     */
    private static final String EXTRA = "com.brametix.mastermuraibatuaudiotrack.extra.";
    private static final String CANCEL = "com.brametix.mastermuraibatuaudiotrack.FileDownloader.action.CANCEL";

    /**
     * Holds the latest cancel TIMESTAMP for each FROM_URI, and a newer cancel for the same uri
     * replaces the older one. It is a concurrent map because onStartCommand writes it on the main
     * thread while the worker reads it.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is recorded here, before it queues behind the download it cancels.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel without a TIMESTAMP is stored as 0, which only stops downloads whose own
        // TIMESTAMP is 0 or missing.
        if (CANCEL.equals(intent.getAction())) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
        }
        // The cancel is still passed on and queued, and onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (CANCEL.equals(intent.getAction())) {
            return;
        }
        // The part file sits beside the target, so the final rename stays inside one directory.
        File partFile = new File(intent.getStringExtra(EXTRA + "TO_PATH") + ".part");
        try {
            if (download(intent, partFile)) {
                send(intent, "DOWNLOADED", 0, 0);
            } else {
                // A cancel can leave a half-written .part file, which is removed before CANCELLED
                // is broadcast.
                partFile.delete();
                send(intent, "CANCELLED", 0, 0);
            }
        } catch (IOException e) {
            partFile.delete();
            // The message is put into the download intent itself, so send copies it into the ERROR
            // broadcast. A bad status reads like "404 Not Found".
            intent.putExtra(EXTRA + "ERROR_MESSAGE", e.getMessage());
            send(intent, "ERROR", 0, 0);
        }
    }

    private boolean isCancelled(Intent intent) {
        Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA + "FROM_URI"));
        // A download is cancelled when a cancel for its uri carries a TIMESTAMP at or after its
        // own. With a download stamped 1000, a cancel stamped 1500 stops it, while a later
        // download of the same uri stamped 2000 still runs.
        return (cancelTime != null) && (cancelTime >= intent.getLongExtra(EXTRA + "TIMESTAMP", 0));
    }

    /**
     * Returns false when cancelled. The file is written beside TO_PATH and renamed when complete.
     */
    private boolean download(Intent intent, File partFile) throws IOException {
        // This check runs before connecting, so a download that was cancelled while it waited in
        // the queue opens no connection.
        if (isCancelled(intent)) {
            return false;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(
                intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
        try {
            connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            // Any status other than 200 is an error, including 204 and 206.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any ';' is compared, trimmed and lowercased. "Text/HTML;
            // charset=UTF-8" is checked as "text/html", so the refused list has to hold lowercase
            // types.
            if ((type != null) && (refused != null)
                    && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            // getContentLength gives -1 when the server sends no length, and that is reported as a
            // total of 0.
            long total = Math.max(connection.getContentLength(), 0);
            send(intent, "DOWNLOADING", 0, total);
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(partFile);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                // sentTime starts at 0, so the first chunk always sends a PROGRESS.
                long sentTime = 0;
                for (int count; (count = in.read(buffer)) > 0; ) {
                    // The check comes before the chunk is written, so a cancel costs at most one 8
                    // KB read.
                    if (isCancelled(intent)) {
                        return false;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // At most two progress broadcasts a second.
                    if (System.currentTimeMillis() - sentTime >= 500) {
                        sentTime = System.currentTimeMillis();
                        send(intent, "PROGRESS", done, total);
                    }
                }
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        // The rename happens only after both streams are closed. If it fails, the IOException
        // leads to ERROR and the .part file is deleted.
        if (!partFile.renameTo(new File(toPath))) {
            throw new IOException("Unable to write " + toPath);
        }
        return true;
    }

    private void send(Intent download, String event, long progressBytes, long totalBytes) {
        // Receivers register for this prefix plus the event name, for example the prefix followed
        // by PROGRESS, with the default category.
        Intent eventIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast." + event);
        eventIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // All start extras come along, such as TO_PATH and TIMESTAMP, so a receiver can tell which
        // download a broadcast belongs to.
        eventIntent.putExtras(download);
        eventIntent.putExtra(EXTRA + "PROGRESS_BYTES", progressBytes);
        eventIntent.putExtra(EXTRA + "TOTAL_BYTES", totalBytes);
        LocalBroadcastManager.getInstance(this).sendBroadcast(eventIntent);
    }
}
