/*
 * Runs playlist load, expand and save requests on the IntentService worker thread, and records
 * each step as a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll progress through the static readStatus helpers. A load request opens a file
 * through a Playlist.PlaylistLoader, tests the file's age against a max-age extra, stores a good
 * result in the static currentPlaylist and reports the outcome with a local broadcast. An expand
 * request builds a new playlist from four string-array resources plus the current playlist's
 * settings, replaces currentPlaylist, and can then run a save. A cancel request is acted on in
 * onStartCommand, on the main thread, by flagging the service, the loader and the expander that
 * the worker thread checks.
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

public class Audio220208_PlaylistManager extends IntentService  {

    /**
     * All action and broadcast names share this prefix, which getPackagePrefix returns as a
     * constant; EXTRA_PREFIX and PREFS_NAME are separate literals.
     */
    static final String PACKAGE_PREFIX = Audio220208_PlaylistManager.getPackagePrefix();

    static final String PREFS_NAME = "com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager";

    /**
     * onHandleIntent dispatches on these actions, and onStartCommand also checks ACTION_CANCEL
     * before the intent is queued.
     */
    static final String ACTION_LOAD = PACKAGE_PREFIX + "action.LOAD";
    static final String ACTION_EXPAND = PACKAGE_PREFIX + "action.EXPAND";
    static final String ACTION_SAVE = PACKAGE_PREFIX + "action.SAVE";
    static final String ACTION_CANCEL = PACKAGE_PREFIX + "action.CANCEL";

    static final String EXTRA_PREFIX = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.";

    /**
     * Required extra containing an actual playlist filename.
     */
    static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";

    /**
     * Extra containing the oldest age for a playlist file to be considered "fresh"
     * (Defaults to 24 hours in milliseconds)
     */
    static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * EXTRA_STATUS holds a PlaylistStatus name in error and not-loaded broadcasts;
     * EXTRA_PLAYLIST_ID holds the playlist id in loaded and expanded broadcasts and, when known,
     * in error broadcasts.
     */
    static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Static, so it outlives a single service instance within the process; it is set by a
     * successful load or expansion and by setCurrentPlaylist, and read by the expand and save
     * actions.
     */
    private static Playlist currentPlaylist = null;

    /**
     * These fields are volatile because the worker thread writes them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader fileLoader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set only by a cancel intent; once it is true, any later load or expand handled by this
     * instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate; every broadcast goes through it, so receivers must be registered with
     * the same local manager.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio220208_PlaylistManager() {
        super("Audio220208_PlaylistManager");
    }

    /**
     * Creates an intent that loads a playlist from the given filename.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // The intent names this service class explicitly, so the action string only drives
        // dispatch in onHandleIntent.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio220208_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);

        // Set the max age to 0 hours so that we never consider
        // the playlist file stale for this purpose.
        long millisecsInOneHour = 60 * 60 * 1000;
        // 0 * 3,600,000 gives 0, and loadPlaylist treats a max age <= 0 as no age test; if this
        // extra were absent, onHandleIntent would fall back to 86,400,000 ms.
        long defaultMaxAge = 0 * millisecsInOneHour;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAge);

        return intent;
    }

    /**
     * Loads a playlist file if it's a "fresh" enough one.
     * @return A Playlist loaded from the given playlistFilename,
     * or null if the file could not be loaded, or the playlist
     * stored in it is not fresh enough, or parsing the file
     * resulted in an unexpected error.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Stored in the field before open so that onStartCommand and onDestroy can mark this
        // loader cancelled while the file is being read.
        fileLoader = new Playlist.PlaylistLoader();
        if (fileLoader != null) {
            final long loadStartTime;

            try {
                // Taken before open, so the file's age is measured from the start of the load.
                loadStartTime = System.currentTimeMillis();
                fileLoader.open(this, playlistFilename);

                // A cancelled load leaves the status unchanged; a failed one sets ERROR_LOADING
                if (!fileLoader.isCancelled() && !fileLoader.isFailed()) {
                    // Example: a file stamp of 1,000 with a load start of 3,601,000 gives an age
                    // of 3,600,000, which is fresh for a max age of 3,600,000 and stale for
                    // 3,599,999. A negative age, with the file stamped after the load started, is
                    // stale whenever the max age is positive.
                    long fileAge = loadStartTime - fileLoader.fileTimestamp;

                    // maxAge = 0 means don't care
                    if (maxAgeMillisecs <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillisecs)) {
                        playlist = fileLoader.readPlaylist(this);
                        // FRESH is set only after readPlaylist returns, and AudioService is
                        // notified on the worker thread before onHandleIntent sends its broadcast.
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        // The playlist stays null, so onHandleIntent sends PLAYLIST_NOT_LOADED
                        // carrying STALE.
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (fileLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException fNF) {
                // FileNotFoundException is a subclass of IOException, so it must be caught first
                // to report NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } // endif (fileLoader != null)

        // Null for stale, missing, failed or cancelled loads; the caller tells these apart through
        // status.
        return playlist;
    }

    /**
     * Reads the status that setStatus last committed, so any Context can query progress without
     * binding to the service; it yields UNKNOWN when nothing has been stored, and valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            String storedStatus = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            retval = PlaylistStatus.valueOf(storedStatus);
        }

        return retval;
    }

    static public String getPackagePrefix() {
        return "com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.";
    }

    /**
     * Replaces the shared playlist that the expand and save actions then act on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio220208_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Saves a playlist into a file.
     * @param playlist - Required playlist (must not be null)
     * @param playlistFileName - Filename for the saved playlist
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        final Playlist.PlaylistLoader saver;

        // A null playlist or a null or empty filename leaves saver null, so the request goes
        // straight to ERROR_SAVING and an error broadcast without throwing.
        if (playlist != null && playlistFileName != null && !"".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            saver = new Playlist.PlaylistLoader(playlist);
        } else {
            saver = null;
        }

        if (saver != null) {
            try {
                // Stored in fileLoader so that a cancel intent can flag it; onDestroy does not
                // flag it while status is SAVING.
                fileLoader = saver;
                saver.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);

                // PLAYLIST_SAVED carries only the filename.
                Intent savedPlaylistIntent = new Intent();
                savedPlaylistIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_SAVED");
                savedPlaylistIntent.addCategory(
                        Intent.CATEGORY_DEFAULT);
                savedPlaylistIntent.putExtra(EXTRA_FILENAME, playlistFileName);

                broadcastManager.sendBroadcast(savedPlaylistIntent);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(playlistFileName, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFileName, null);
        }
    }

    /**
     * The field is set first and the preference is then written with commit, which is synchronous,
     * so readStatus in another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;

        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("STATUS", newStatus.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The status extra comes from the field, so callers set the status before calling this; the
     * filename and id extras are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent brokenPlaylistIntent = new Intent();
        brokenPlaylistIntent.setAction(PACKAGE_PREFIX + "broadcast.ERROR");
        brokenPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
        brokenPlaylistIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            brokenPlaylistIntent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            brokenPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(brokenPlaylistIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Checks to see whether the playlist manager is currently expanding a Playlist
     */
    static boolean isExpanding(ContextWrapper context) {
        // These helpers read the persisted status rather than the field, so they work from any
        // Context but report the last value written even after the service has stopped.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {
        // A loader is not flagged while status is SAVING, so destroying the service does not
        // cancel a save under way.
        if (status != PlaylistStatus.SAVING && fileLoader != null && (fileLoader.isLoading() || fileLoader.isSaving())) {
            fileLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Handles load, expand, save and cancel requests.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so a request without a
                // filename briefly shows LOADING and then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                // Extract the filename extra...
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default of 1000 * 60 * 60 * 24 = 86,400,000 ms (24 hours) applies only when
                // the extra is absent; createLoadIntent always sets 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                Playlist playlist = null;

                if (fileName != null && !"".equals(fileName)) {
                    playlist = loadPlaylist(fileName, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                // This is checked after the load, so a cancel that arrives during the load
                // overrides even a playlist already read; currentPlaylist is then left unchanged.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent loadedPlaylistIntent = new Intent();
                        loadedPlaylistIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_LOADED");
                        loadedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // currentPlaylist is replaced only when a playlist was read.
                        currentPlaylist = playlist;

                        loadedPlaylistIntent.putExtra(EXTRA_FILENAME, fileName);
                        loadedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                        broadcastManager.sendBroadcast(loadedPlaylistIntent);
                    }
                } else {
                    Intent corruptPlaylistIntent = new Intent();
                    corruptPlaylistIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                    corruptPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Here status is whatever loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING,
                    // or FRESH if readPlaylist returned null.
                    corruptPlaylistIntent.putExtra(EXTRA_STATUS, status.name());
                    corruptPlaylistIntent.putExtra(EXTRA_FILENAME, fileName);

                    broadcastManager.sendBroadcast(corruptPlaylistIntent);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                Playlist playlist = null;
                setStatus(PlaylistStatus.EXPANDING);

                // A single snapshot of the shared playlist, so the expansion, its settings and the
                // ids in error broadcasts all come from the same source even if currentPlaylist
                // changes meanwhile.
                final Playlist oldPlaylist = currentPlaylist;

                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String oldPlaylistId = oldPlaylist.playlistId;

                final int filesResId;
                final int titlesResId;
                final int descriptionsResId;
                final int trackTypesResId;

                // Each of these extras must name a string-array resource; a missing one defaults
                // to 0, which getStringArray rejects with Resources.NotFoundException.
                filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
                titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
                descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
                trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);

                // Extract the "after expanding, save to this filename..." extra, if any
                final String resultFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A save runs only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty; a null filename still passes this test, and savePlaylist then reports
                // ERROR_SAVING.
                final boolean saveAfterExpanding
                        = !"".equals(resultFilename)
                        && intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);

                // Now, do the expansion...
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.playlistId);
                    return;
                } else if (oldPlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        // The expander takes the id and name of the old playlist, and the four
                        // settings copied below carry over into the expanded playlist.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.name);

                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.rootPath = oldPlaylist.rootPath;
                            expander.mediaType = oldPlaylist.mediaType;
                            expander.sortOrder = oldPlaylist.sortOrder;
                            expander.shuffleEnabled = oldPlaylist.shuffleEnabled;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        }// END if (expander != null) ...
                    } // END if (resources != null) ...
                }

                // A cancel that arrives during the expansion discards its result and keeps the old
                // current playlist.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the old playlist, before currentPlaylist is replaced
                    // and the broadcast is sent.
                    AudioService.onPlaylistExpanded(oldPlaylist);

                    if (playlist != null) {
                        Intent expandedPlaylistIntent = new Intent();
                        expandedPlaylistIntent.setAction(PACKAGE_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                        expandedPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // Make the new "expanded" playlist the current playlist
                        currentPlaylist = playlist;

                        expandedPlaylistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);

                        broadcastManager.sendBroadcast(expandedPlaylistIntent);
                    }
                    // The save runs on the same worker thread, moving status from EXPANDED to
                    // SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(playlist, resultFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, oldPlaylist.playlistId);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid and ERROR_SAVING when
                // they are not.
                setStatus(PlaylistStatus.SAVING);

                // Extract the filename to save to
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever the last load, expansion or setCurrentPlaylist stored.
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        } // END if (intent != null)
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs on the main thread as each intent arrives, before IntentService
            // queues it, so a cancel reaches a load or expand that is already running on the
            // worker thread.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (fileLoader != null) {
                    fileLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which checks the loader and expander
                // again.
                stopSelf();
            }
        }
        // The base class queues the intent for onHandleIntent, including the cancel intent, which
        // reaches the empty ACTION_CANCEL branch there.
        return super.onStartCommand(intent, flags, startId);
    }
}
