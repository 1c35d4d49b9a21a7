/*
 * Does all its work on the IntentService worker thread, one intent at a time. It reads the track,
 * an optional asset folder and the sound type, defaulting to ringtone, then rejects unmounted
 * storage and live streams with a toast. It reads the track from a bundled asset, a cached
 * download or the network. It then inserts a MediaStore row, copies the bytes into it and sets it
 * as the system default for the type. A failure after the early checks broadcasts ERROR without a
 * toast.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the external-storage folder for its sound type, adds it to the MediaStore
 * and makes it the default ringtone, notification or alarm sound. The result goes out as a
 * RINGTONE_SET or ERROR local broadcast.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefix for the intent extras and both broadcast actions; senders and receivers must build
     * the same strings.
     */
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // AUDIO_ITEM must be present, because item is dereferenced below without a check.
        AudioItem item = intent.getParcelableExtra(P + "AUDIO_ITEM");
        String folder = intent.getStringExtra(P + "AUDIO_FOLDER");
        int type = intent.getIntExtra(P + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type value other than notification or alarm is labelled and filed as a ringtone.
        String typeName = getString((type == RingtoneManager.TYPE_NOTIFICATION) ? R.string.notification_sound
                : (type == RingtoneManager.TYPE_ALARM) ? R.string.alarm_sound : R.string.ringtone);
        // Checked before any stream is opened, so nothing is read or inserted when storage is
        // unavailable.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            fail(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }
        if (item.source.isLiveStream()) {
            fail(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }
        String dirName = (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                : (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        String name = Uri.parse(item.uri).getLastPathSegment();
        // The MIME type comes from the name's extension; when MimeTypeMap does not know it,
        // "audio/mpeg" is stored instead.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        // Null for assets, since it is read only on the non-asset branch of the source choice
        // below.
        File downloaded = item.isAsset() ? null : new File(new AudioCacheMap(null).createCachePath(item.uri));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/mpeg");
        // Each IS_ flag compares with one type constant, so the three known types each set exactly
        // one flag.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        // Source order: an asset opened under folder when one is given (folder "F", uri "t.wav"
        // gives "F/t.wav"), otherwise the cached file if it exists, otherwise the URL itself. The
        // try closes the stream on every path.
        try (InputStream from = item.isAsset()
                ? getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri)
                : downloaded.isFile() ? new FileInputStream(downloaded) : new URL(item.uri).openStream()) {
            // From Android 10 the MediaStore places the file; before, it goes to the public folder
            // and a row for the same path is replaced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, dirName);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(dirName);
                // The result is ignored because an existing directory is fine; a failure would
                // show up at the insert or write.
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            }
            // The row exists before any bytes are written; a null result becomes an IOException
            // and so an ERROR broadcast.
            Uri row = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (row == null) {
                throw new IOException("MediaStore insert failed");
            }
            try (OutputStream to = getContentResolver().openOutputStream(row)) {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read signals end of stream.
                for (int n; (n = from.read(buffer)) > 0; ) {
                    to.write(buffer, 0, n);
                }
            } catch (IOException | RuntimeException e) {
                // Removes the row so a failed copy leaves no empty entry, then rethrows; an
                // IOException then reaches the outer catch and broadcasts ERROR.
                getContentResolver().delete(row, null, null);
                throw e;
            }
            // Reached only after the whole copy succeeds; a SecurityException here or from the
            // content resolver is caught below.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
            LocalBroadcastManager.getInstance(this).sendBroadcast(
                    new Intent(P + "RINGTONE_SET").addCategory(Intent.CATEGORY_DEFAULT));
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            // Read and store errors send only the ERROR broadcast; the null message means no
            // toast.
            fail(null);
        }
    }

    /**
     * Broadcasts ERROR and shows the message, if any, on the main thread.
     */
    private void fail(final String message) {
        // The broadcast is sent first and in every case. The toast is posted to the main looper
        // because this method runs on the worker thread.
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(P + "ERROR").addCategory(Intent.CATEGORY_DEFAULT));
        if (message != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            });
        }
    }
}
