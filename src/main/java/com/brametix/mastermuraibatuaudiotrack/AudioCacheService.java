/*
 * Tracks which audio URIs have been downloaded for the currently selected cache file, starts and
 * cancels downloads, and reports every state change as a local broadcast. Requests arrive through
 * onStartCommand or the AudioCacheListener methods. The service hands the actual work to separate
 * loader, saver, updater and downloader services by intent, and four inner receivers registered in
 * onCreate catch their result broadcasts. The receivers and methods share the current map, the
 * names of the file being loaded, saved or selected, the pending-download set and the
 * active-download counter. The map is written back when it has changed since the last confirmed
 * save: on request, when the last active download ends, and in onDestroy.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheListener {


    /**
     * Each receiver is created and registered once in onCreate and unregistered and nulled in
     * onDestroy. The null checks in onCreate keep a receiver from being registered twice with the
     * broadcast manager.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Optional extra observer of status changes. statusListener calls it, when it is non-null,
     * after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheListener.StatusListener listener;
    /**
     * Name of the cache file the saver is writing, or "" when no save is running. startSaver
     * refuses a second save of the same name while this is set, and the saver receiver accepts
     * only results whose name matches it.
     */
    private String savingFilename;
    /**
     * Name of the cache file the loader is reading, or "" when idle. loadCache refuses to start a
     * second load of the same name, and the loader receiver reports CANCELLED, FILE_NOT_FOUND and
     * ERROR only for this name.
     */
    private String loadingFilename;
    /**
     * Cache file whose entries cacheMap holds. The empty string means no file has been chosen yet,
     * which makes setCurrentFile merge the existing map into the first file selected. Each
     * download is tagged with this name so that results can be matched to the right file later.
     */
    private String currentFilename = "";
    /**
     * Cache file waiting to be loaded once the running save ends. Each saver outcome loads it and
     * resets it, and loadCache clears it when it starts that same file itself.
     */
    private String queuedFilename = "";

    /**
     * Together with lastSaveTime this forms the dirty check in isChanged. For example, a status
     * change at 1000 ms after a save confirmed at 900 ms counts as changed; a SAVED result at 1200
     * ms sets lastSaveTime to 1200, and the map is clean again.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * Given to every map this service uses. It turns the map's delete outcome into a DELETED
     * broadcast, or into an ERROR broadcast carrying the localized "unable to delete" message with
     * the path.
     */
    private AudioCacheMap.FileDeleteListener cacheListener = new AudioCacheMap.FileDeleteListener() {
        @Override
        public void onFileDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                sendDeleted(fromUri, toPath);
            } else {
                sendErrorFor(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Map for currentFilename. selectFile and the merge-and-delete loader result replace it, and
     * onDestroy sets it to null, which is why every listener-facing method below checks it for
     * null first.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheListener);
    /**
     * Static registry of maps keyed by cache file name, created lazily by putCacheMap. The saver
     * is started with only a file name, so a map has to be registered here before its save starts.
     * Because the registry is static, it outlives any single service instance.
     */
    private static Map<String, AudioCacheMap> cacheMaps;


    /**
     * Attached to whichever map is current. Each change stamps lastChangeTime, which is what makes
     * isChanged true and leads to a later save. It then broadcasts STATUS_CHANGE carrying the
     * state's enum name and the URI.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent statusIntent = new Intent();
            statusIntent.setAction(
                    "com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.STATUS", status.name());
            statusIntent.putExtra(
                    "com.brametix.mastermuraibatuaudiotrack.extra.FILE", fromUri);
            broadcastManager.sendBroadcast(statusIntent);
            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * A null or empty key is ignored. A non-null map is stored under the key, and a null map
     * removes the existing entry. The registry is created on the first call with a usable key.
     */
    public static void putCacheMap(String fromKey, AudioCacheMap map) {
        if ((fromKey != null) && (fromKey.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(fromKey, map);
                } else {
                    cacheMaps.remove(fromKey);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty key, before anything has been registered, or when nothing
     * is stored under the key.
     */
    public static AudioCacheMap getCacheMap(String fromKey) {
        if ((fromKey != null) && (fromKey.length() > 0)) {
            if (cacheMaps != null) {
                return cacheMaps.get(fromKey);
            }
        }
        return null;
    }

    /**
     * Writes the current map under currentFilename only when it is dirty. If currentFilename is
     * still "", startSaver rejects the empty name and nothing is saved.
     */
    private void saveIfChanged() {
        if (isChanged()) {
            System.currentTimeMillis();
            startSaver(currentFilename, cacheMap);
        }
    }

    /**
     * Records in the private "AudioCacheService" preferences that the file is not to be preloaded
     * again; preloadCache reads the same "notfound_" + name key. A null or empty name is ignored,
     * and apply writes asynchronously.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Only starts a save when the key is non-empty, the map is non-null, and that same file is not
     * already being saved. A repeat request while a save runs is dropped, not queued. The map is
     * registered before the intent is sent because the saver receives only the name. ContextCompat
     * starts the saver as a foreground service on API 26 and later.
     */
    private void startSaver(String fromKey, AudioCacheMap map) {
        if ((fromKey != null) && (fromKey.length() > 0)
                && (map != null)
                && !fromKey.equals(savingFilename)) {
            Intent saverIntent = new Intent(AudioCacheService.this,
                    AudioCacheSaver.class);
            putCacheMap(fromKey, map);
            saverIntent.putExtra(
                    "com.brametix.mastermuraibatuaudiotrack.extra.FILENAME", fromKey);
            savingFilename = fromKey;
            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this,
                    saverIntent);
        }
    }

    /**
     * When the registry has no map for the name, a fresh map is created, optionally filled from
     * the previous map, registered, and a loader is started to read the file. Otherwise the
     * registered map is reused with this service's listeners attached. With mergeAsNew set, the
     * entries of the outgoing map are carried into the selected one. In both cases currentFilename
     * becomes fromFile.
     */
    private void selectFile(String fromFile, boolean mergeAsNew) {
        AudioCacheMap map = getCacheMap(fromFile);
        if (map == null) {
            AudioCacheMap previous = cacheMap;
            cacheMap = new AudioCacheMap(cacheListener);
            // Without this listener, changes to the new map would never stamp lastChangeTime, and
            // the map would never count as dirty.
            cacheMap.statusListener = statusListener;
            if (mergeAsNew && (previous != null)) {
                cacheMap.merge(previous);
            }
            putCacheMap(fromFile, cacheMap);
            loadCache(fromFile);
        } else {
            // Listeners are reattached because a map from the static registry may have been
            // created elsewhere, or may have had its listeners cleared by onDestroy.
            map.deleteListener = cacheListener;
            map.statusListener = statusListener;
            // The identity check keeps a map from being merged into itself when the registry
            // already holds the current map.
            if (mergeAsNew && (cacheMap != null) && (map != cacheMap)) {
                map.merge(cacheMap);
            }
            cacheMap = map;
        }
        currentFilename = fromFile;
    }

    /**
     * The comparison is strict, so a change and a save stamped in the same millisecond count as
     * saved.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * pendingDownloads holds the URIs that download() started or that a DOWNLOADING broadcast
     * reported; it is set back to null whenever it empties, so reads go through isPending.
     * activeDownloads counts only the downloads started by download(). When it drops to zero, the
     * service saves if dirty and leaves the foreground state. It is clamped at zero because
     * DOWNLOADING adds URIs without incrementing it.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;

    /**
     * Built once and reused, so each progress update and the foreground start refer to the same
     * ongoing notification. The "audio_cache" id matches the channel created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache").
                    setContentTitle(getString(R.string.status_downloading)).
                    setCategory(NotificationCompat.CATEGORY_SERVICE).
                    setSmallIcon(android.R.drawable.stat_sys_download).
                    setTicker("").
                    setOnlyAlertOnce(true).
                    setOngoing(true).
                    setShowWhen(false);
        }
        return notificationBuilder;
    }

    private void saveCache(String fromKey) {
        startSaver(fromKey, cacheMap);
    }

    /**
     * The set is created lazily. Adding a URI that is already present changes nothing.
     */
    private void addPendingDownload(String fromKey) {
        if (pendingDownloads == null) {
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromKey);
    }

    /**
     * Obtained in onCreate. Every broadcast this service sends or receives goes through it, so
     * they stay inside the app's process.
     */
    android.support.v4.content.LocalBroadcastManager broadcastManager;

    /**
     * Generic error with an empty FILE extra, used when no message is available. Unlike
     * sendErrorFor, it carries no ERROR_MESSAGE.
     */
    final void sendError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.brametix.mastermuraibatuaudiotrack.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Skips a null or empty name and the file already being loaded. The loader is started with
     * plain startService. If the name was queued, the queue is cleared so the saver receiver does
     * not load it a second time.
     */
    final void loadCache(String fromKey) {
        if ((fromKey != null) && (fromKey.length() > 0)
                && !fromKey.equals(loadingFilename)) {
            Intent loaderIntent = new Intent(AudioCacheService.this,
                    AudioCacheLoader.class);
            loaderIntent.putExtra(
                    "com.brametix.mastermuraibatuaudiotrack.extra.FILENAME", fromKey);
            loadingFilename = fromKey;
            startService(loaderIntent);
            if (fromKey.equals(queuedFilename)) {
                queuedFilename = "";
            }
        }
    }

    /**
     * Handles results from the updater, which records finished downloads into a cache file other
     * than the current one. SAVED fires the autoplay intent if one was requested, then broadcasts
     * DOWNLOADED. If the URI was pending, it is also removed from the set and the active counter
     * goes down. CANCELLED and ERROR only do the pending and counter bookkeeping.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.AudioCacheUpdater.broadcast.SAVED"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.KEY");
                if ((fromUri != null) && (fromUri.length() > 0)) {

                    String toPath = intent
                            .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);

                    if (autoplay) {
                        // PendingIntent.send throws CanceledException when its creator has
                        // cancelled it. The exception is swallowed so that the broadcast and the
                        // counter bookkeeping below still run.
                        PendingIntent pendingAutoplay = intent.getParcelableExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT");
                        if (pendingAutoplay != null) {
                            try {
                                pendingAutoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // Only URIs this service is tracking as pending affect the counter and the
                    // foreground state. Any other URI is just announced.
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(fromUri, toPath);
                        activeDownloads--;
                        // For example, with two active downloads the first completion leaves 1 and
                        // the notification stays up. The second brings the count to 0, which
                        // triggers saveIfChanged and stopForeground(true); that removes the
                        // notification.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        sendDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.AudioCacheUpdater.broadcast.CANCELLED"
                    .equals(action)) {
                String fromKey = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.KEY");
                if ((fromKey != null) && (fromKey.length() > 0)) {
                    // A cancelled update for a URI that is not pending is ignored entirely, with
                    // no broadcast.
                    if (isPending(fromKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.AudioCacheUpdater.broadcast.ERROR"
                    .equals(action)) {
                String fromKey = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.KEY");
                if ((fromKey != null) && (fromKey.length() > 0)) {
                    // Errors reported by the updater produce no error broadcast here; only the
                    // pending entry and the counter are cleared.
                    if (isPending(fromKey)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromKey);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the downloader. A result is applied to the current map when its
     * AUDIO_CACHE_FILENAME equals currentFilename, or when the current map tracks the URI.
     * isCurrentFileCancel is true for every action, not just cancellation, whenever the result is
     * tagged with the current file.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileForProgress = intent
                    .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFileCancel = (fileForProgress != null)
                    && fileForProgress.equals(currentFilename);
            if ("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast.DOWNLOADING"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI");
                // On DOWNLOADING, the status is set and the URI is added to pending without
                // incrementing activeDownloads. The bookkeeping in the other branches clamps the
                // count at zero because of this.
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrentFileCancel || cacheMap.isTracked(fromUri))) {
                    String toPath = intent
                            .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.TO_PATH");
                    cacheMap.setStatus(fromUri,
                            CacheItem.CacheState.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(
                            "com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(
                            "com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", fromUri);
                    downloadingIntent.putExtra(
                            "com.brametix.mastermuraibatuaudiotrack.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(downloadingIntent);
                }
            }

            // This is a separate if, not an else-if, but the action can match only one of these
            // strings, so at most one branch runs for each broadcast.
            if ("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast.DOWNLOADED"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)) {
                    if (isCurrentFileCancel || cacheMap.isTracked(fromUri)) {
                        String toPath = intent
                                .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.TO_PATH");
                        
                        // Setting the status goes through statusListener, which stamps
                        // lastChangeTime. The stored DOWNLOADED flag is therefore saved when the
                        // last active download ends.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(
                                fromUri,
                                CacheItem.CacheState.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);

                        if (autoplay) {
                            PendingIntent pendingAutoplay = intent.getParcelableExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT");
                            if (pendingAutoplay != null) {
                                try {
                                    pendingAutoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // Read before the URI is removed from pendingDownloads below, because
                        // isPending would return false afterwards.
                        boolean trackPending = isCurrentFileCancel
                                || isPending(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        sendDownloaded(fromUri, toPath);
                        if (trackPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // The download belongs to another cache file: let the updater record it there.
                    if (!isCurrentFileCancel) {
                        // Results tagged with another cache file are forwarded to the updater. If
                        // the current map also tracks the URI, both the block above and this one
                        // run for the same result.
                        String toPath = intent
                                .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.TO_PATH");
                        // All three names are required: the target cache file, the URI and the
                        // local path. If any is missing, nothing is forwarded.
                        if ((fileForProgress != null)
                                && !fileForProgress.isEmpty()
                                && (fromUri != null) && !fromUri.isEmpty()
                                && (toPath != null) && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.brametix.mastermuraibatuaudiotrack.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    AudioCacheService.this.getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // Every downloader extra is copied, including the autoplay flags,
                                // and then the three keys the updater reads are overwritten. The
                                // updater's SAVED result comes back through
                                // AudioCacheUpdaterReceiver.
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent
                                    .putExtra(
                                            "com.brametix.mastermuraibatuaudiotrack.extra.AUDIO_CACHE_FILENAME",
                                            fileForProgress);
                            updateIntent
                                    .putExtra(
                                            "com.brametix.mastermuraibatuaudiotrack.extra.KEY",
                                            fromUri);
                            updateIntent
                                    .putExtra(
                                            "com.brametix.mastermuraibatuaudiotrack.extra.PATH",
                                            toPath);
                            android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast.PROGRESS"
                    .equals(action)) {
                // Progress is shown only for results that belong to the current map. The
                // notification text is the part of TO_PATH after the last '/' or, failing that,
                // the last '\\'. For example, "/data/cache/audio/track.mp3" becomes "track.mp3",
                // and a path with no separator is shown whole.
                String fromUri = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrentFileCancel || cacheMap.isTracked(fromUri))) {
                    long progress = intent
                            .getLongExtra("com.brametix.mastermuraibatuaudiotrack.extra.PROGRESS_BYTES", 0);
                    long fileSize = intent
                            .getLongExtra("com.brametix.mastermuraibatuaudiotrack.extra.TOTAL_BYTES", 0);
                    String toPath = intent
                            .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.TO_PATH");
                    String fileTitle = "";
                    if (toPath != null) {
                        int slashIx = toPath.lastIndexOf('/');
                        if (slashIx < 0) {
                            slashIx = toPath.lastIndexOf('\\');
                        }
                        if (slashIx >= 0) {
                            fileTitle = toPath.substring(slashIx + 1);
                        } else {
                            fileTitle = toPath;
                        }
                    }
                    // The byte counts are cast to int for setProgress. When both extras are
                    // missing they default to 0.
                    Notification notification = getNotificationBuilder().
                            setContentText(fileTitle).
                            setProgress((int) fileSize, (int) progress, false).
                            build();
                    // Uses the same id as startForeground in download, so this updates the
                    // foreground notification in place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrentFileCancel || cacheMap.isTracked(fromUri))) {
                    // The status change marks the map dirty, so the CANCELLED state is saved once
                    // the last active download ends.
                    cacheMap.setStatus(fromUri,
                            CacheItem.CacheState.CANCELLED);

                    // Results tagged with the current file decrement the counter even when the URI
                    // is no longer pending; the clamp keeps the count from going below zero.
                    if (isCurrentFileCancel || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast.ERROR"
                    .equals(action)) {
                String fromUri = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0)
                        && (isCurrentFileCancel || cacheMap.isTracked(fromUri))) {
                    cacheMap.setStatus(
                            fromUri,
                            CacheItem.CacheState.ERROR);

                    // The downloader's message travels in the FILE extra of the ERROR broadcast.
                    // If there is no message, the generic sendError is used instead.
                    String errorFor = intent
                            .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");
                    if ((errorFor != null) && (errorFor.length() > 0)) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(
                                "com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(
                                "com.brametix.mastermuraibatuaudiotrack.extra.FILE", errorFor);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        sendError();
                    }

                    if (isCurrentFileCancel || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles results from the loader. A LOADED result with MERGE_AND_DELETE comes from
     * preloadCache. It folds that older file's map into the current one, keeps the result under
     * the current name, deletes the old file from disk, marks it not found and removes it from the
     * registry. A plain LOADED result for the current file adopts the loaded map.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.AudioCacheLoader.broadcast.LOADED"
                    .equals(action)) {
                String fromKey = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FILENAME");
                if ((fromKey != null) && (fromKey.length() > 0)) {
                    if (intent.getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.extra.MERGE_AND_DELETE", false)) {
                        if ((fromKey != null) && (fromKey.length() > 0)
                                && !fromKey.equals(currentFilename)) {
                            AudioCacheMap map = getCacheMap(fromKey);
                            if (map != null) {
                                map.deleteListener = cacheListener;
                                map.statusListener = statusListener;
                                if ((map != cacheMap) && (cacheMap != null)) {
                                    // The loaded map receives the current map's entries, so
                                    // downloads recorded before the preload finished are kept.
                                    map.merge(cacheMap);
                                }
                                cacheMap = map;
                                // Registering the merged map under the current name means the next
                                // save writes the combined entries to the current file.
                                putCacheMap(currentFilename, cacheMap);

                                File cacheFile = getFileStreamPath(fromKey);
                                String cachePath = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    // The delete outcome is ignored. The file is marked not found
                                    // whether or not the delete succeeds, so it is never preloaded
                                    // again.
                                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // ignore
                                        }
                                    };
                                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                                    deleteTask.execute(cachePath);
                                }
                                markNotFound(AudioCacheService.this, fromKey);
                                if ((fromKey != null) && (fromKey.length() > 0)) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fromKey);
                                    }
                                }
                                // Stamping a change marks the merged map dirty, so saveIfChanged
                                // writes it under the current name.
                                lastChangeTime = System.currentTimeMillis();
                                sendLoaded(fromKey);
                            }
                        }
                    } else if (fromKey.equals(currentFilename)) {
                        // The loader has filled the registry entry for this name. If that entry is
                        // now a different map from the interim one, the entries collected in the
                        // meantime are merged into it before it becomes current.
                        selectFile(fromKey, true);
                        if (fromKey.equals(queuedFilename)) {
                            queuedFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        sendLoaded(fromKey);
                        loadingFilename = "";
                    } else if (fromKey.equals(loadingFilename)) {
                        sendLoaded(fromKey);
                        loadingFilename = "";
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.AudioCacheLoader.broadcast.CANCELLED"
                    .equals(action)) {
                String fromKey = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FILENAME");
                // Only the load this service is waiting for is reported. Stale results are
                // ignored.
                if ((fromKey != null) && fromKey.equals(loadingFilename)) {
                    sendCancelled(fromKey);
                    loadingFilename = "";
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.AudioCacheLoader.broadcast.FILE_NOT_FOUND"
                    .equals(action)) {
                String fromKey = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FILENAME");
                // A preload of a missing file is silently marked so that preloadCache skips it
                // from now on. A missing file during a regular load is reported as a generic
                // error, and the current map stays as selectFile created it.
                if (intent.getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fromKey);
                } else if ((fromKey != null) && fromKey.equals(loadingFilename)) {
                    sendError();
                    loadingFilename = "";
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.AudioCacheLoader.broadcast.ERROR"
                    .equals(action)) {
                String fromKey = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FILENAME");
                // Preload failures are silent. Only a failure of the load this service is waiting
                // for is broadcast.
                if (!intent.getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.extra.MERGE_AND_DELETE", false)) {
                    if ((fromKey != null) && fromKey.equals(loadingFilename)) {
                        sendError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the saver. Each one is accepted only if it names the file in
     * savingFilename. Every accepted outcome clears savingFilename and then starts any queued
     * load, so loading a file never overlaps a save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.AudioCacheSaver.broadcast.SAVED"
                    .equals(action)) {
                String fromKey = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FILENAME");
                if ((fromKey != null) && fromKey.equals(savingFilename)) {
                    // This confirmation time is what clears isChanged. A status change stamped
                    // after it makes the map dirty again.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(
                            "com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra(
                            "com.brametix.mastermuraibatuaudiotrack.extra.FILENAME", fromKey);
                    broadcastManager.sendBroadcast(savedIntent);
                    savingFilename = "";
                    if (queuedFilename != null) {
                        if (queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.AudioCacheSaver.broadcast.CANCELLED"
                    .equals(action)) {
                String fromKey = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FILENAME");
                if ((fromKey != null) && fromKey.equals(savingFilename)) {
                    sendCancelled(fromKey);
                    savingFilename = "";
                    if (queuedFilename != null) {
                        if (queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.AudioCacheSaver.broadcast.ERROR"
                    .equals(action)) {
                String fromKey = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FILENAME");
                if ((fromKey != null) && fromKey.equals(savingFilename)) {
                    sendError();
                    savingFilename = "";
                    if (queuedFilename != null) {
                        if (queuedFilename.length() > 0) {
                            loadCache(queuedFilename);
                            queuedFilename = "";
                        }
                    }
                }
            }
        }
    }

    /**
     * Clients bind to receive a ServiceBinder built on this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Creates the low-importance "audio_cache" notification channel, silent and hidden on the lock
     * screen, only on API 26 and later where channels exist. It then prepares the current map and
     * registers the four receivers with the local broadcast manager.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // A null map or the shared EMPTY instance is replaced by a fresh one, so the listener
        // assignment on the next line never lands on AudioCacheMap.EMPTY.
        if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
            cacheMap = new AudioCacheMap(cacheListener);
        }
        cacheMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            IntentFilter downloaderFilter = new IntentFilter();
            downloaderFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast.DOWNLOADED");
            downloaderFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast.DOWNLOADING");
            downloaderFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast.PROGRESS");
            downloaderFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast.CANCELLED");
            downloaderFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.FileDownloader.broadcast.ERROR");
            downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, downloaderFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter saverFilter = new IntentFilter();
            saverFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheSaver.broadcast.SAVED");
            saverFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheSaver.broadcast.CANCELLED");
            saverFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheSaver.broadcast.ERROR");
            saverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, saverFilter);
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter loaderFilter = new IntentFilter();
            loaderFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheLoader.broadcast.LOADED");
            loaderFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheLoader.broadcast.CANCELLED");
            loaderFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheLoader.broadcast.ERROR");
            loaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, loaderFilter);
                loadingFilename = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter updaterFilter = new IntentFilter();
            updaterFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheUpdater.broadcast.SAVED");
            updaterFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheUpdater.broadcast.CANCELLED");
            updaterFilter
                    .addAction("com.brametix.mastermuraibatuaudiotrack.AudioCacheUpdater.broadcast.ERROR");
            updaterFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, updaterFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result arrives during teardown. The save started
        // afterwards runs in the saver service, but its result is no longer received here.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // Clearing the listeners detaches the map, which may still be held in the static registry,
        // from this destroyed service instance.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.START")) {

        } else if (action
                .equals("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.SAVE_CACHE")) {
            String fromKey = intent
                    .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FILENAME");
            // A missing file name falls back to currentFilename. If both are empty, startSaver
            // rejects the empty key and no save happens.
            if (((fromKey == null) || (fromKey.length() == 0))
                    && (currentFilename != null)) {
                if (currentFilename.length() > 0) {
                    fromKey = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, a clean map is not saved. Without it, the map is saved
            // unconditionally.
            boolean onlyIfChanged = intent
                    .getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(fromKey);
            }
        } else if (action
                .equals("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.LOAD_CACHE")) {
            String fromKey = intent
                    .getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FILENAME");
            if (((fromKey == null) || (fromKey.length() == 0))
                    && (currentFilename != null)) {
                if (currentFilename.length() > 0) {
                    fromKey = currentFilename;
                }
            }
            loadCache(fromKey);
        } else if (action
                .equals("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.SET_ITEM")) {
        } else if (action
                .equals("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action
                .equals("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE")) {
            // The DELETE action reads its key from the FROM_URI extra and passes it to deleteCache
            // as the URI whose cached file is removed.
            String fromKey = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI");
            deleteCache(fromKey);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    @Override
    public void setCurrentFile(String name) {
        if (name.length() > 0) {
            if (cacheMap != null) {
                if (name.equals(currentFilename)) {
                    return;
                }
                if ((currentFilename == null) || (currentFilename.length() <= 0)) {
                    selectFile(name, true);
                    return;
                }
                putCacheMap(currentFilename, cacheMap);
                // saveCache saves even when the map is not dirty, so switching files always writes
                // the outgoing file.
                saveCache(currentFilename);
            }
            selectFile(name, false);
        }
    }

    final void sendLoaded(String fromKey) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction(
                "com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        loadedIntent.putExtra(
                "com.brametix.mastermuraibatuaudiotrack.extra.FILENAME", fromKey);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    /**
     * Sent both for fresh downloads and for downloads recorded into another cache file by the
     * updater.
     */
    final void sendDownloaded(String fromUri, String toPath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction(
                "com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        downloadedIntent.putExtra(
                "com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", fromUri);
        downloadedIntent.putExtra(
                "com.brametix.mastermuraibatuaudiotrack.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    /**
     * Unlike sendError, this carries both a message and the file it concerns.
     */
    final void sendErrorFor(String fileName, String message) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(
                "com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(
                "com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra(
                "com.brametix.mastermuraibatuaudiotrack.extra.FILE", fileName);
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void sendCancelled(String fileName) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction(
                "com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra(
                "com.brametix.mastermuraibatuaudiotrack.extra.FILENAME", fileName);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Sent through cacheListener when the map deletes a file, and by deleteCache after a
     * successful delete.
     */
    final void sendDeleted(String fromUri, String toPath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction(
                "com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra(
                "com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", fromUri);
        deletedIntent.putExtra(
                "com.brametix.mastermuraibatuaudiotrack.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    @Override
    public void preloadCache(String fromKey) {
        if (fromKey.length() <= 0) {
            return;
        }
        boolean notFound = false;
        if (fromKey.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fromKey, false);
            }
        }
        if (notFound) {
            return;
        }

        if (fromKey.equals(currentFilename)) {
            return;
        }

        Intent loaderIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FILENAME",
                fromKey);
        loaderIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.MERGE_AND_DELETE",
                true);
        startService(loaderIntent);
    }

    /**
     * Null-tolerant membership test, because the set is null whenever nothing is pending.
     */
    final boolean isPending(String fromUri) {
        return (pendingDownloads != null) && (fromUri != null)
                && pendingDownloads.contains(fromUri);
    }

    @Override
    public boolean isTracked(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isTracked(fromUri);
        }
        return false;
    }

    @Override
    public boolean isCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }

    @Override
    public String getCachePath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getCachePath(fromUri);
        }
        return "";
    }

    @Override
    public void setStatus(String fromUri, CacheItem.CacheState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(fromUri, status);
        }
    }

    @Override
    public void setDownloaded(String fromUri, boolean downloaded) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(fromUri, downloaded);
        }
    }

    @Override
    public CacheItem getCacheItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getCacheItem(fromUri);
        }
        return CacheItem.empty();
    }

    @Override
    public void setProgress(String fromUri, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(fromUri, progress);
        }
    }

    @Override
    public boolean downloadFile(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * Returns true when the URI is already pending, is already cached on disk, or its download was
     * started. Returns false when there is no map, the URI is empty, or the cache is disabled. The
     * foreground notification and the counter are set only when a download is started.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        // A URI that is already pending returns true without a second start, so repeated requests
        // do not raise activeDownloads.
        if (isPending(fromUri)) {
            return true;
        }
        if ((cacheMap != null) && (fromUri != null) && (fromUri.length() > 0)) {
            // Cached is only trusted if the file still exists. When the map says cached but the
            // file is gone, the code falls through and downloads it again.
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getCachePath(fromUri);
                if (new File(toPath).exists()) {
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                    Intent noticeIntent = new Intent();
                    noticeIntent.setAction("com.brametix.mastermuraibatuaudiotrack.AudioCache.broadcast.ALREADY_IN_CACHE");
                    noticeIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    noticeIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI",
                            fromUri);
                    noticeIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TO_PATH",
                            toPath);
                    broadcastManager.sendBroadcast(noticeIntent);
                    return true;
                }
            }

            // When caching is disabled, download returns false without changing any status.
            if (CachePreferences.isCacheEnabled()) {

                // QUEUED goes through statusListener, which broadcasts the state and marks the map
                // dirty.
                cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);

                File audioCacheDir = new File(cacheMap.getDirectory());
                audioCacheDir.mkdirs();

                // The chosen path is stored in the map before the downloader starts, so the map
                // and the downloader's TO_PATH agree.
                String toDownloads = cacheMap.createCachePath(fromUri);
                cacheMap.setCachePath(fromUri, toDownloads);

                Intent downloaderIntent = new Intent(AudioCacheService.this, FileDownloader.class);
                downloaderIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI",
                        fromUri);
                downloaderIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TO_PATH",
                        cacheMap.getCachePath(fromUri));
                downloaderIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", autoplay);
                // The current file name travels with the download. If another file has become
                // current when the download finishes, FileDownloaderReceiver forwards the result
                // to the updater for this file.
                downloaderIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                downloaderIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TIMESTAMP",
                        System.currentTimeMillis());

                if (autoplayIntent != null) {
                    downloaderIntent
                            .putExtra(
                                    "com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT",
                                    autoplayIntent);
                }
                downloaderIntent.putExtra(
                        "com.brametix.mastermuraibatuaudiotrack.extra.OVERWRITE", false);
                // Lists text/html as a type the downloader is to reject for this request.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                downloaderIntent
                        .putStringArrayListExtra(
                                "com.brametix.mastermuraibatuaudiotrack.extra.UNACCEPTABLE_MIME_TYPES",
                                unacceptableMimeTypes);

                // The counter is raised before startForeground, and the notification starts with
                // empty text until the first PROGRESS broadcast fills in the file name.
                Notification notification = getNotificationBuilder().setContentText("").build();
                activeDownloads++;
                startForeground(R.id.audio_download_notification, notification);
                startService(downloaderIntent);
                // The URI is added to pending after the start. The result receivers use this entry
                // to decide whether to decrement the counter.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false for a null map, an empty key, a disabled cache or an uncached URI, and true
     * otherwise. A true result can come before the asynchronous delete has finished. If the file
     * is already gone, the entry is just reset to not downloaded and READY without a broadcast.
     */
    public boolean deleteCache(String fromKey) {
        if ((cacheMap == null) || (fromKey == null)
                || (fromKey.length() <= 0)) {
            return false;
        }
        if (!CachePreferences.isCacheEnabled()) {
            return false;
        }
        if (cacheMap.isCached(fromKey)) {
            // Declared final so the callback can capture it. The callback reads the cacheMap field
            // when the result arrives, so it updates whichever map is current at that time.
            final String cachePath = cacheMap.getCachePath(fromKey);
            if ((cachePath != null) && (cachePath.length() > 0)) {
                File toFile = new File(cachePath);
                if (toFile.exists()) {
                    FileDeleteTask.DeleteCallback callback = new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                cacheMap.setDownloaded(fromKey, false);
                                cacheMap.setStatus(fromKey,
                                        CacheItem.CacheState.READY);
                                sendDeleted(fromKey, cachePath);
                            } else {
                                sendErrorFor(fromKey, getString(
                                        R.string.unable_to_delete_file, cachePath));
                            }
                        }
                    };
                    FileDeleteTask deleteTask = new FileDeleteTask(callback);
                    deleteTask.execute(cachePath);
                    return true;
                } else {
                    cacheMap.setDownloaded(fromKey, false);
                    cacheMap.setStatus(fromKey, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only a QUEUED or DOWNLOADING download is cancelled, by sending CANCEL to the downloader;
     * other states are ignored. The state change returns later through the downloader's CANCELLED
     * broadcast.
     */
    public void cancelDownload(String fromKey) {
        if ((cacheMap == null) || (fromKey == null)
                || (fromKey.length() <= 0)) {
            return;
        }
        CacheItem.CacheState cacheState = cacheMap.getStatus(fromKey);
        if ((cacheState == CacheItem.CacheState.QUEUED)
                || (cacheState == CacheItem.CacheState.DOWNLOADING)) {
            Intent cancelDownloadIntent = new Intent(
                    "com.brametix.mastermuraibatuaudiotrack.FileDownloader.action.CANCEL",
                    null, this.getApplicationContext(), FileDownloader.class);
            cancelDownloadIntent
                    .putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI",
                            fromKey);
            cancelDownloadIntent
                    .putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TIMESTAMP",
                            System.currentTimeMillis());
            cancelDownloadIntent
                    .putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUDIO_CACHE_FILENAME",
                            currentFilename);
            startService(cancelDownloadIntent);
        }
    }
}
