/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a saved playlist file, EXPAND
 * rebuilds the shared current playlist from string-array resources, and SAVE writes the current
 * playlist to a file. Each step records its progress through setStatus, which keeps the status in
 * a field and also commits it to private shared preferences, so the static readStatus helpers can
 * report it from any other component. Results leave the service as local broadcasts. Loaded and
 * expanded playlists also replace the static current playlist before their broadcast goes out. A
 * CANCEL intent is acted on in onStartCommand on the main thread, which is why the loader,
 * expander, status and cancel flag are volatile.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * One intent is handled at a time on the worker thread, so LOAD, EXPAND and SAVE never overlap
 * within an instance; only the CANCEL handling in onStartCommand runs alongside them.
 */
public class Audio220210_PlaylistManager extends IntentService {

    /**
     * Replaced on each load and each save, and read from the main thread by onDestroy and
     * onStartCommand to cancel the work in progress.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Holds the expander from the latest EXPAND and stays set afterwards, so a later LOAD in the
     * same instance also checks whether that expander was cancelled.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never cleared here, so it stays true for the rest of this
     * service instance's life.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;
    /**
     * Static and shared by every instance and caller; replaced by broadcastLoaded,
     * broadcastExpanded and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio220210_PlaylistManager() {
        super("Audio220210_PlaylistManager");
    }

    /**
     * The max age of 0 makes loadPlaylist skip the freshness check, so a file of any age is read.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent;
        intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.action.LOAD", null, context, Audio220210_PlaylistManager.class);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Matches the start of the action and broadcast names used here; the extra keys use a
     * different prefix without the Audio220210 part, so they cannot be built from this value.
     */
    public static String getActionPrefix() {
        return "com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Audio220210_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * Returns the status last committed by setStatus, or UNKNOWN when none is stored. The stored
     * string must be a constant name, as setStatus writes, for valueOf to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // read the current status;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = null;
        prefs = context.getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                String statusName = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusName);
            }
        }
        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        // read the current status;
        PlaylistStatus current = readStatus(context);

        return (current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING);

    }

    /**
     * EXPANDING counts here too, since an expand with SAVE_AFTER_EXPANDING goes on to save.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        // read the current status;
        PlaylistStatus current = readStatus(context);

        return (current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        // read the current status;
        PlaylistStatus current = readStatus(context);

        return (current == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // find the broadcaster, for sending broadcasts
        broadcaster = LocalBroadcastManager.getInstance(this);

    }

    @Override
    public void onDestroy() {

        // cancel a running load (unless we are saving) and a running expand
        if (this.status != PlaylistStatus.SAVING) {
            if (this.fileLoader != null
                    && (fileLoader.isLoading() || fileLoader.isSaving())) {
                this.fileLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (this.expander != null
                && (this.expander.isPending() || this.expander.isRunning())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.action.LOAD".equals(action)) {

                // Set first so readStatus reports LOADING while the file is read.
                this.setStatus(PlaylistStatus.LOADING);

                // find the fileName
                String fileName = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");

                // find the max age of the file, after which we never allow the playlist 
                // to be loaded from cache
                long maxFileAgeMillis = intent.getLongExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                if (fileName != null && !"".equals(fileName)) {

                    // load the playlist!
                    Playlist playlist = this.loadPlaylist(fileName, maxFileAgeMillis);

                    // Cancellation is checked first, so a playlist read before a CANCEL arrived is
                    // dropped and not broadcast as loaded. The expander check refers to an
                    // expander left over from an earlier EXPAND in this instance.
                    if (this.cancelled ||
                            (this.fileLoader != null && this.fileLoader.isCancelled()) ||
                            (this.expander != null && this.expander.isCancelled())) {
                        // we were cancelled, broadcast that
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(fileName, null);
                    } else if (playlist != null) {
                        // playlist was loaded - broadcast the filename
                        this.broadcastLoaded(playlist, fileName);
                    } else {
                        // playlist was not loaded - broadcast the load status
                        this.broadcastNotLoaded(fileName);
                    }
                } else {
                    // we weren't passed a fileName!
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    // The filename here is null or empty, so broadcastError adds it only when it
                    // is empty.
                    this.broadcastError(fileName, null);
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.action.EXPAND".equals(action)) {

                this.setStatus(PlaylistStatus.EXPANDING);

                // get the current playlist
                Playlist savedPlaylist = currentPlaylist;
                Playlist playlist = null;

                if (savedPlaylist != null) {

                    // find the resource ids from the intent
                    String id = savedPlaylist.playlistId;
                    // Each id must name a string-array resource, because getStringArray throws if
                    // it does not; the default of 0 names no resource.
                    int filesResourceId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String filename = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");
                    // Only an empty filename forces false. A null filename still reads the flag,
                    // and if that flag is true, savePlaylist then sets ERROR_SAVING and broadcasts
                    // an error.
                    boolean saveAfterExpand = (!"".equals(filename)) ? intent.getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                    // A CANCEL that arrived before this point has already set the flag, so nothing
                    // is built.
                    if (this.cancelled) {
                        // we were cancelled, broadcast that
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, savedPlaylist.playlistId);
                        return;
                    } else if (savedPlaylist != null) {

                        // get the resources
                        Resources resources = this.getResources();
                        if (resources != null) {

                            // expand!
                            // instantiate an expander
                            this.expander = new Playlist.PlaylistExpander(savedPlaylist.playlistId, savedPlaylist.name);
                            if (this.expander != null) {

                                // get the string arrays of tracks etc.
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray((trackTypesResourceId));

                                // carry the settings of the current playlist over to the expander
                                this.expander.currentTrack = savedPlaylist.currentTrack;
                                this.expander.shuffle = savedPlaylist.shuffle;
                                this.expander.currentPosition = savedPlaylist.currentPosition;
                                this.expander.repeat = savedPlaylist.repeat;

                                // pass them through to the expander so they get built into a playlist
                                playlist = this.expander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();

                            }
                        }
                    }
                    if (this.expander != null && this.expander.isCancelled()) {
                        // we were cancelled, broadcast that
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, savedPlaylist.playlistId);
                    } else if (playlist != null) {

                        // playlist was expanded
                        this.setStatus(PlaylistStatus.EXPANDED);

                        // try to save any persistent data from the previous playlist
                        AudioService.onPlaylistExpanded(savedPlaylist);

                        // and broadcast the id
                        this.broadcastExpanded(playlist);

                        // Saving moves the status to SAVING and then to SAVED or ERROR_SAVING, so
                        // in that case EXPANDED is not the final status.
                        if (saveAfterExpand) {
                            this.savePlaylist(playlist, filename);
                        }

                    } else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, id);
                    }
                } else {
                    // don't know what playlist to expand
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.action.SAVE".equals(action)) {

                this.setStatus(PlaylistStatus.SAVING);

                // Saves whatever playlist is current. With no playlist or no filename,
                // savePlaylist reports ERROR_SAVING.
                this.savePlaylist(currentPlaylist, intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME"));
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // check for cancel
        if (intent != null) {
            String action = intent.getAction();
            // Runs on the main thread as soon as the intent arrives, while the worker may still be
            // busy; a CANCEL passed on to onHandleIntent would only be seen after that work is
            // done.
            if ("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.action.CANCEL".equals(action)) {

                // set the cancelled flag
                this.cancelled = true;

                // cancel a running load and a running expand
                if (this.fileLoader != null) {
                    this.fileLoader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }

                if (this.expander != null) {
                    this.expander.cancel();
                }

                // stopSelf leads to onDestroy, which repeats the cancel for anything still pending
                // or running.
                this.stopSelf();
            }
        }

        // The CANCEL intent is still queued by the superclass, but onHandleIntent does nothing
        // with it.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns a playlist only when the file opens, is not cancelled and is fresh enough; every
     * other outcome returns null, with the status telling why. If the loader is cancelled after
     * opening, no status is set here and it stays LOADING, which the caller's cancel check
     * handles.
     */
    private Playlist loadPlaylist(String fileName, long fileMaxAge) {
        this.fileLoader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (this.fileLoader != null) {

            try {
                // Taken before open so the time spent opening does not add to the file age.
                long now = System.currentTimeMillis();

                this.fileLoader.open(this, fileName);

                // find the file age and the last saved time
                if (!this.fileLoader.isCancelled() && !this.fileLoader.isFailed()) {

                    // we successfully read the file
                    // check the age of the file
                    long fileAge = now - this.fileLoader.fileTimestamp;
                    // Example: now = 1,000,000 and fileTimestamp = 900,000 give an age of 100,000.
                    // With a max age of 86,400,000 the file is fresh. A negative age, meaning a
                    // saved time in the future, counts as stale. A max age of 0 or less skips the
                    // check.
                    if (fileMaxAge > 0 && (fileAge < 0 || fileAge > fileMaxAge)) {
                        this.setStatus(PlaylistStatus.STALE);
                    } else {
                        // finish reading the file, so we get a playlist back
                        playlist = this.fileLoader.readPlaylist(this);

                        this.setStatus(PlaylistStatus.FRESH);

                        // try to read any persistent data from the previous playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (this.fileLoader.isFailed()) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // not found
                this.setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // some other error
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Ends in exactly one outcome: SAVED with a saved broadcast, or ERROR_SAVING with an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean saved = false;
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            this.setStatus(PlaylistStatus.SAVING);
            // Replaces the field, so a CANCEL or onDestroy acts on this save's loader.
            this.fileLoader = new Playlist.PlaylistLoader(playlist);
            if (this.fileLoader == null) {
                return;
            }
            try {
                this.fileLoader.save(this, fileName);
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_SAVING);

                // and broadcast the filename
                this.broadcastError(fileName, null);
            }
        } else {
            this.setStatus(PlaylistStatus.ERROR_SAVING);

            // and broadcast the filename
            this.broadcastError(fileName, null);
        }

        // The flag keeps SAVED and its broadcast for a save that returned without throwing.
        if (saved) {
            this.setStatus(PlaylistStatus.SAVED);

            // and broadcast the filename
            this.broadcastSaved(fileName);
        }
    }

    /**
     * Sets the shared playlist before sending, so receivers that call getCurrentPlaylist get the
     * one just loaded. The playlist must not be null.
     */
    private void broadcastLoaded(Playlist playlist, String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        currentPlaylist = playlist;

        // add the filename
        broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);

        // add the id
        broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastExpanded(Playlist playlist) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // As in broadcastLoaded, the shared playlist is replaced before receivers hear of it.
        currentPlaylist = playlist;

        // add the id
        broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastSaved(String fileName) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the filename
        broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", fileName);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastNotLoaded(String fileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the status
        broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS", this.status.name());

        // add the filename
        broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", fileName);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra is always present, but either of the other extras may be absent, so
     * receivers must handle a missing filename or id.
     */
    private void broadcastError(String fileName, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        // add the status
        broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS", this.status.name());

        // add the filename
        if (fileName != null) {
            broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", fileName);
        }

        // add the id
        if (id != null) {
            broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", id);
        }

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * commit writes synchronously, so a readStatus call made after this returns sees the new
     * value. The field copy feeds the status extras of the broadcasts.
     */
    private void setStatus(PlaylistStatus newStatus) {
        this.status = newStatus;

        // persist the status so we can check it from outside the class
        SharedPreferences prefs = this.getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEdit = prefs.edit();
            if (prefsEdit != null) {
                prefsEdit.putString("STATUS", newStatus.name());
                prefsEdit.commit();
            }
        }
    }
}
