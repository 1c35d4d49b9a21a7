/*
 * Runs each save on the IntentService worker thread, one at a time. It writes the map registered
 * under the name in the request and reports the outcome as the suffix of the broadcast action. The
 * receiver gets the file name back, so it can match the result to its request.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that file in the app's files directory and
 * broadcasts SAVED or ERROR. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA = "com.brametix.mastermuraibatuaudiotrack.extra.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On Android O and later a service started with startForegroundService must call
            // startForeground soon after it starts. The notification uses the "audio_cache"
            // channel.
            startForeground(2001, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
        // The superclass queues the intent for onHandleIntent on the worker thread.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        String result = "SAVED";
        try {
            // The map is looked up when the request is handled, so changes made while the request
            // waited in the queue are saved too.
            AudioCacheService.getCacheMap(filename).writeTo(getFileStreamPath(filename));
        } catch (IOException e) {
            result = "ERROR";
        }
        Intent resultIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCacheSaver.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA + "FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
