/*
 * Loads, expands and saves a playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts and through a status name kept in shared preferences. onHandleIntent
 * dispatches by action. Loading goes through loadPlaylist, which checks the file's age before
 * reading it. Expansion builds a new playlist from the static currentPlaylist plus four
 * string-array resources, and may then save it. Saving goes through savePlaylist. onStartCommand
 * runs on the main thread and acts on cancel requests at once, flagging cancelRequested and
 * cancelling whichever loader or expander the worker holds. The static currentPlaylist outlives
 * any one service instance.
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

// PlaylistManager.
public class Audio220217_PlaylistManager extends IntentService {
    // Broadcast intent actions.
    private static final String ACTION_PREFIX =
            "com.brametix.mastermuraibatuaudiotrack.Audio220217.PlaylistManager.";
    /**
     * Each result broadcast carries one of these actions plus CATEGORY_DEFAULT and is sent only
     * through LocalBroadcastManager, so receivers must register with that manager rather than with
     * the system.
     */
    private static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    // Intent actions.
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    /**
     * Cancel takes effect in onStartCommand before the intent is queued; when onHandleIntent later
     * receives it, it does nothing.
     */
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

    // Intent extras.
    private static final String EXTRA_PREFIX =
            "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.";
    /**
     * Extra keys use a different prefix from the action keys, so senders must use these constants
     * rather than building keys from getActionPrefix().
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Preferences.
    private static final String PREFS_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
    /**
     * The preferences file is named after the action prefix minus its trailing dot, and the status
     * is stored under this key as an enum name.
     */
    private static final String PREF_STATUS = "STATUS";

    // Default values for extras.
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000L * 60 * 60 * 24;

    // Current playlist status, also stored in shared preferences so other
    // components can read it.
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Variables that will be needed by both onHandleIntent() and onStartCommand().
    private volatile Playlist.PlaylistLoader playlistLoader;
    /**
     * Both handles are volatile because the worker thread assigns them while onStartCommand and
     * onDestroy read them on the main thread.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Once set, this flag stays true for the rest of this service instance, so any later load or
     * expand handled by the same instance reports cancellation.
     */
    private volatile boolean cancelRequested;

    // For broadcasting category DEFAULT intents.
    private LocalBroadcastManager broadcastManager;

    /**
     * Set by a successful load or expansion, or by setCurrentPlaylist; it is the source for
     * expansion and saving, and it persists while the process lives.
     */
    private static Playlist currentPlaylist;

    /**
     * The name passed to the superclass names the worker thread that runs onHandleIntent.
     */
    public Audio220217_PlaylistManager(){
        super("Audio220217_PlaylistManager");
    }
    // Builds an intent requesting playlist loading.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio220217_PlaylistManager.class);

        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist skip its staleness test (maxAge > 0 is false), so the
        // file is read whatever its age. Without this extra, onHandleIntent falls back to one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }
    /**
     * Returns null on stale, missing, failed or cancelled input, recording the reason in status. A
     * cancelled open leaves status at LOADING, and the caller detects the cancellation from the
     * loader itself.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before opening the file, so the measured age counts from when
                // the request started.
                long now = System.currentTimeMillis();

                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long age = now - playlistLoader.fileTimestamp;

                    // Example: with maxAge 86,400,000 (one day) and a file two days old, age is
                    // 172,800,000, which is greater than maxAge, so the result is STALE and null.
                    // A negative age, meaning a timestamp in the future, is also treated as stale.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist before the caller broadcasts
                        // it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.isFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // This catch must come before the IOException catch, because FileNotFoundException
                // is a subclass of IOException and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    // Restores and returns the current playlist status by retrieving it
    // from shared preferences.
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains(PREF_STATUS)) {
            // setStatus only ever writes enum names here, so valueOf can map them back. Any other
            // stored string would make valueOf throw IllegalArgumentException.
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }
    // Returns the action prefix.
    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
    /**
     * Lets other components supply the playlist that later expand and save requests work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    private void savePlaylist(Playlist playlist, String filename) {
        boolean errorPresent = false;

        // A null playlist or a null or empty filename skips saving and goes straight to
        // ERROR_SAVING plus an error broadcast.
        if (playlist == null || filename == null || "".equals(filename)) {
            errorPresent = true;
        } else {
            // SAVING is set here as well because the expand path calls this method directly while
            // status is EXPANDED.
            setStatus(PlaylistStatus.SAVING);
            // Replacing the shared loader handle means a cancel arriving during the save targets
            // this save's loader.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);

                    // Propagate broadcast intent (visible by other components
                    // of the app who may be interested).
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    errorPresent = true;
                }
            } else {
                return;
            }
        }

        if (errorPresent) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            // broadcastError reads the status field, so ERROR_SAVING must be set before it is
            // called.
            broadcastError(filename, null);
        }
    }
    private void setStatus(PlaylistStatus status) {
        // The field is updated first because broadcasts read it directly and never go back to
        // preferences.
        this.status = status;

        // Also save in shared preferences so other activities can access it.
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                // commit writes synchronously, so a getStatus call made after this returns already
                // sees the new value. That is acceptable because this code runs on the worker
                // thread.
                editor.commit();
            }
        }
    }
    /**
     * The current status name is always included; a null filename or playlist id is left out
     * instead of being sent as a null extra.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(ACTION_BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    // Retrieves the current playlist.
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    /**
     * Expansion also counts as loading, so callers treat an in-progress expand as busy.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    /**
     * Expansion counts as saving too, since an expand request may end by saving the result.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);

        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast goes through this manager, so it must be created here before any intent
        // is handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // If we are shutting down, and a playlist load/expansion is in progress,
        // ensure we cancel it.
        if (status != PlaylistStatus.SAVING) {
            // While not saving, the loader is marked cancelled directly; a save in progress is
            // left to finish.
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }

        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Playlist playlist;

        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Requesting loading of a playlist file.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, the maximum age defaults to one day; createLoadIntent
                // always passes 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (filename != null && !"".equals(filename)) {
                    // Filename appears valid. Time to load the playlist ...
                    playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the null test because loadPlaylist also
                    // returns null when cancelled, so a cancel is reported as CANCELLED_LOADING
                    // rather than as NOT_LOADED. An expander cancelled by an earlier request
                    // counts as well.
                    if (cancelRequested
                            || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Propagate broadcast intent (visible by other components
                            // of the app who may be interested).
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced before sending, so receivers calling
                            // getCurrentPlaylist see the new playlist.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // playlist is null, broadcast error.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status extra carries the failure reason, such as STALE, NOT_FOUND or
                        // ERROR_LOADING, that loadPlaylist recorded.
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Filename is empty or null.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // The static field is copied to a local once, so the whole expansion works on one
                // source even if another caller replaces currentPlaylist meanwhile.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    final String playlistId = sourcePlaylist.playlistId;
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding;

                    // An empty filename turns saving off. A null filename still allows the flag,
                    // and savePlaylist then reports ERROR_SAVING.
                    saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    playlist = null;

                    // A cancel that arrived before expansion started ends the request here, with
                    // no expander created.
                    if (cancelRequested) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.playlistId);
                        return;
                    } else if (sourcePlaylist != null) {
                        Resources resources = getResources();

                        if (resources != null) {
                            playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.playlistId, sourcePlaylist.name);
                            if (playlistExpander != null) {
                                // Missing resource extras default to id 0, which is not a valid
                                // resource id, so callers must supply all four array ids.
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Playlist metadata is copied from the source; only the track list
                                // comes from the resource arrays.
                                playlistExpander.description = sourcePlaylist.description;
                                playlistExpander.author = sourcePlaylist.author;
                                playlistExpander.category = sourcePlaylist.category;
                                playlistExpander.coverImage = sourcePlaylist.coverImage;
                                playlist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // The expander is checked for cancellation first, because a cancelled
                    // expansion must not publish or save its result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the source playlist, while the expanded playlist
                        // becomes currentPlaylist below.
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            // Propagate broadcast intent (visible by other components
                            // of the app who may be interested).
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            // Saving runs synchronously on this worker after the expanded
                            // broadcast, so its SAVED or ERROR_SAVING status replaces EXPANDED.
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Reached when no current playlist exists yet, for example when nothing has
                    // been loaded or set.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // The status is set before the call, so callers see SAVING even while savePlaylist
                // is still validating the playlist and filename.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancel requests are handled in onStartCommand(); nothing to do here.
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            // This runs on the main thread while the worker may be busy, which is the only way to
            // interrupt a running load or expansion.
            if (ACTION_CANCEL.equals(action)) {
                // If either serialization or expansion is in progress, cancel it.
                cancelRequested = true;
                if (playlistLoader != null)
                    playlistLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // Stopping the service leads to onDestroy, which repeats the cancellation for any
                // loader or expander still pending or running.
                stopSelf();
            }
        }

        // The superclass queues the intent for the worker, which is why cancel intents also reach
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }


}
