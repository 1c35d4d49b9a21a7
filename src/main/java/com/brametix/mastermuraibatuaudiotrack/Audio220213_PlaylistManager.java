/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome through local broadcasts. onStartCommand catches the cancel action before
 * it is queued: it flags the service and cancels the active loader or expander. onHandleIntent
 * then dispatches the other actions. Status changes go both to a volatile field and to shared
 * preferences, so the static helpers can report progress without a running instance. The loaded or
 * expanded playlist lives in a static field that expand and save read, so a successful load or
 * setCurrentPlaylist must come first.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio220213_PlaylistManager extends IntentService {
    /**
     * Extra keys use a different root from actions and broadcasts (no Audio220213 segment), so
     * senders and receivers must use these constants rather than rebuilding the strings.
     */
    private static final String PACKAGE_PREFIX = "com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.";
    private static final String EXTRA_PREFIX = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.";

    public static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    public static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    public static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = PACKAGE_PREFIX + "broadcast.ERROR";

    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    /**
     * The preferences file name is PACKAGE_PREFIX with its trailing dot removed.
     */
    private static final String SHARED_PREFS_NAME = PACKAGE_PREFIX.substring(0, PACKAGE_PREFIX.length()-1);
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it is shared by every instance and survives this service stopping once its queue
     * is empty.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Holds the loader of the current load or save so that onStartCommand and onDestroy can mark
     * it CANCELLED from the main thread.
     */
    private volatile Playlist.PlaylistLoader playlistFile = null;

    private LocalBroadcastManager broadcastManager = null;

    /**
     * Set only by ACTION_CANCEL and never cleared here, so any load or expand this instance
     * handles afterwards reports a cancelled status.
     */
    private volatile boolean cancelled = false;
    private volatile Playlist.PlaylistExpander expander = null;
    public Audio220213_PlaylistManager() {
        super("Audio220213_PlaylistManager");
    }

    /**
     * Reads the persisted status, falling back to UNKNOWN when no status was ever written;
     * setStatus stores enum names, so valueOf maps them back.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null && sharedPreferences.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    public static String getPackagePrefix() {
        return PACKAGE_PREFIX;
    }
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio220213_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * commit() writes synchronously on the worker thread, so readStatus in another component sees
     * the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name travels with every error, so receivers can tell which step failed;
     * the file name and playlist id are added only when known.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            intent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null when cancelled, on a file error, when stale, or when the file is missing. On
     * cancel or isFailed the status is left as the caller set it.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // The clock is read before open, so time spent opening the file is not counted in
                // its age.
                long t = System.currentTimeMillis();
                playlistFile.open(this, filename);
                if (playlistFile.isCancelled() || playlistFile.isFailed()) {
                    if (playlistFile.isFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return null;
                }
                long age = t - playlistFile.fileTimestamp;
                // A max age of 0 or less turns the check off. With the 24-hour default of
                // 86,400,000 ms, a file saved 25 hours ago has age 90,000,000 and is STALE; a
                // timestamp in the future makes age negative and is also treated as stale.
                if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                    // too old
                    setStatus(PlaylistStatus.STALE);
                    return null;
                } else {
                    playlist = playlistFile.readPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent stores the playlist and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty file name skips straight to the ERROR_SAVING tail
        // below.
        if (playlist != null && filename != null  &&  ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile lets a cancel request reach this save through onStartCommand.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(intent);
                // Returning here keeps a successful save out of the error tail; an IOException
                // falls through to it.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These helpers read the persisted status, so they work whether or not a service instance is
     * running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio220213_PlaylistManager.class);
        intent.putExtra(Audio220213_PlaylistManager.EXTRA_FILENAME, filename);
        // Passing 0 turns off the staleness check; an intent without this extra gets a 24-hour
        // limit in onHandleIntent.
        intent.putExtra(Audio220213_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy, while a load in progress is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
                playlistFile.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        // An expander that is still running or waiting is cancelled so it does not outlive the
        // service.
        if (expander != null  &&  (expander.isRunning()  ||  expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the file name is checked, so isLoadingOrExpanding turns
                // true as soon as the request starts.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default is 24 * 3600 * 1000 = 86,400,000 ms, which fits in an int before it
                // is widened to long.
                long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000);
                if (filename != null && ! "".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // The load counts as cancelled if the service flag is set, the loader was
                    // cancelled, or an expander left from an earlier expand in this instance was
                    // cancelled. A cancelled loader returns null with status still LOADING, and
                    // this check turns that into CANCELLED_LOADING.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent playlistLoadedIntent = new Intent();
                                playlistLoadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                                playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced only after a successful load
                                // that was not cancelled.
                                currentPlaylist = playlist;
                                playlistLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                                playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(playlistLoadedIntent);
                            }
                            return;
                        } else {
                            Intent playlistNotLoadedIntent = new Intent();
                            playlistNotLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                            playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status tells receivers why nothing was loaded, for example
                            // NOT_FOUND, STALE or ERROR_LOADING.
                            playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                            playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastManager.sendBroadcast(playlistNotLoadedIntent);
                            return;
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Taking a local copy means a concurrent setCurrentPlaylist cannot swap the source
                // partway through the expand.
                Playlist tmp = currentPlaylist;
                if (tmp != null) {
                    String tmpPlaylistId = tmp.playlistId;
                    // All four resource ids are read with 0 as the default, so callers must supply
                    // each of them.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this test because "".equals(null) is false. If the
                    // flag is also set, savePlaylist then rejects the name and reports
                    // ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tmp.playlistId);
                        return;
                    } else if (tmp != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistExpander(tmp.playlistId, tmp.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descResId);
                                final String[] trackTypes = resources.getStringArray(typesResId);
                                // The expander copies the dates, slug and release date from the
                                // source, so the expanded playlist keeps them.
                                expander.savedDate = tmp.savedDate;
                                expander.loadedDate = tmp.loadedDate;
                                expander.slug = tmp.slug;
                                expander.releaseDateUTC = tmp.releaseDateUTC;
                                playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // The expander stays null only when no resources were available; playlist is
                    // then null as well, which gives ERROR_EXPANDING.
                    if (expander == null  ||   ! expander.isCancelled()) {
                        if (playlist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the pre-expansion playlist, because
                            // currentPlaylist is replaced only afterwards.
                            AudioService.onPlaylistExpanded(tmp);
                            if (playlist != null) {
                                Intent playlistExpandedIntent = new Intent();
                                playlistExpandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                                playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                currentPlaylist = playlist;
                                playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                                broadcastManager.sendBroadcast(playlistExpandedIntent);
                            }
                            // The save uses the newly expanded playlist, so the status moves from
                            // EXPANDED through SAVING to SAVED or ERROR_SAVING.
                            if (saveAfterExpanding) {
                                savePlaylist(playlist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, tmpPlaylistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, tmpPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // If no playlist has been loaded, or no file name was given, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // it's handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while the worker is still busy. The intent is still passed to super, and
        // onHandleIntent then ignores it.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
