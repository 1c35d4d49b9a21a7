package com.brametix.mastermuraibatuaudiotrack;

import android.app.IntentService;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) in the cache file AUDIO_CACHE_FILENAME, which is not the
 * selected one, and broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY,
 * AUTOPLAY_INTENT). Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.brametix.mastermuraibatuaudiotrack.extra.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(2002, new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_sys_download).build());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String fromUri = intent.getStringExtra(EXTRA + "KEY");
        File file = getFileStreamPath(filename);
        Intent resultIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCacheUpdater.broadcast.SAVED");
        try {
            // The registered map when there is one, else the file's contents.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = new AudioCacheMap(null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            map.setCachePath(fromUri, intent.getStringExtra(EXTRA + "PATH"));
            map.setDownloaded(fromUri, true);
            map.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
        } catch (IOException e) {
            resultIntent.setAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheUpdater.broadcast.ERROR");
        }
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
