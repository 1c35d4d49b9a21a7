/*
 * Runs each load request on the IntentService worker thread, one at a time. A map is registered
 * only when the whole file reads without an IOException. The outcome is reported through the
 * broadcast action's suffix, so a receiver picks the case by action, not by an extra.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the cache file FILENAME from the app's files directory, registers the map with
 * AudioCacheService.putCacheMap and broadcasts LOADED, FILE_NOT_FOUND or ERROR.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA = "com.brametix.mastermuraibatuaudiotrack.extra.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The same name is the file name and the key under which the map is registered.
        String filename = intent.getStringExtra(EXTRA + "FILENAME");
        // getFileStreamPath only resolves the name to a path inside the files directory, so
        // existence is checked separately.
        File file = getFileStreamPath(filename);
        String result = "LOADED";
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            AudioCacheMap map = new AudioCacheMap(null);
            try {
                map.readFrom(file);
                AudioCacheService.putCacheMap(filename, map);
            } catch (IOException e) {
                result = "ERROR";
            }
        }
        Intent resultIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
        resultIntent.putExtra(EXTRA + "FILENAME", filename);
        // MERGE_AND_DELETE is not used here; it is copied from the request so the receiver of the
        // result knows what was asked.
        resultIntent.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
