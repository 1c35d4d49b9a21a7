/*
 * Runs playlist load, expand and save jobs in the background and reports each outcome through
 * local broadcasts. Callers send LOAD, EXPAND, SAVE or CANCEL actions (createLoadIntent builds the
 * LOAD one), and onHandleIntent dispatches to loadPlaylist, the inline expansion or savePlaylist.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so the static helpers can report progress from any ContextWrapper without reaching the service.
 * The static currentPlaylist passes results between jobs: LOAD and EXPAND replace it, while EXPAND
 * and SAVE read it. CANCEL is handled in onStartCommand, so it can reach a job that is already
 * running.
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

import com.brametix.mastermuraibatuaudiotrack.Playlist.PlaylistExpander;
import com.brametix.mastermuraibatuaudiotrack.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService runs onHandleIntent for one queued intent at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields are what those threads
 * share.
 */
public class Audio220211_PlaylistManager extends IntentService {
  /**
   * Preferences file whose only key here is "STATUS", written by setStatus and read by readStatus.
   */
  private static final String PREFS_NAME = "com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager";
  /**
   * Prepended to every extra key, both in incoming intents and in outgoing broadcasts.
   */
  private static final String EXTRA_PREFIX = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.";

  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager localBroadcaster;
  private volatile PlaylistLoader loader;
  private volatile PlaylistExpander expander;
  /**
   * Set by CANCEL in onStartCommand; this class only ever sets it to true.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives each service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Returns UNKNOWN until setStatus has written once; the stored string is always a constant's
   * name(), so valueOf maps it back.
   */
  static PlaylistStatus readStatus(final ContextWrapper cw) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    if (prefs != null) {
      if(prefs.contains("STATUS")) {
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return status;
  }

  static boolean isExpanding(final ContextWrapper cw) {
    return (readStatus(cw) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return ((status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  static boolean isSavingOrExpanding(final ContextWrapper cw) {
    final PlaylistStatus status = readStatus(cw);
    return ((status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING));
  }

  public Audio220211_PlaylistManager() {
    super("Audio220211_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A loader that is saving is left alone while status is SAVING, so shutting down the service
    // does not mark a save in progress as cancelled.
    if ((status != PlaylistStatus.SAVING) && (loader != null) &&
        (loader.isLoading() || loader.isSaving())) {
      loader.loadState = PlaylistLoader.LoadState.CANCELLED;
    }
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  public static String getActionPrefix() {
    return "com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.";
  }

  static Intent createLoadIntent(final Context context,
                                        final String filename) {
    // The action is built from the same prefix that onHandleIntent compares against.
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null,
                               context, Audio220211_PlaylistManager.class);
    intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    // Zero turns off the age check in loadPlaylist; a LOAD intent without this extra gets a
    // one-day limit instead.
    intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  static Playlist getCurrentPlaylist() {
    return Audio220211_PlaylistManager.currentPlaylist;
  }

  static void setCurrentPlaylist(final Playlist playlist) {
    Audio220211_PlaylistManager.currentPlaylist = playlist;
  }

  private Playlist loadPlaylist(final String filename,
                                final long maxAge) {
    Playlist playlist = null;

    // Each job stores a new loader in the field so that onStartCommand and onDestroy cancel the
    // job that is running now.
    loader = new PlaylistLoader();
    if (loader != null) {
      try {
        // The clock is read before open, so the time spent opening is not counted toward the
        // file's age.
        final long current = System.currentTimeMillis();

        loader.open(this, filename);
        if (loader.isCancelled() || loader.isFailed()) {
          // A failed open sets ERROR_LOADING. A cancelled one keeps LOADING until the cancel check
          // in onHandleIntent replaces it.
          if (loader.isFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }
        // With maxAge of one day (86,400,000 ms) and a file stamped 90,000,000 ms ago, age exceeds
        // maxAge and the result is STALE; a timestamp in the future gives a negative age and is
        // also STALE.
        long age = current - loader.fileTimestamp;
        if ((maxAge > 0) && ((age < 0) || (age > maxAge))) {
          // too old
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.readPlaylist(this);

        // FRESH is set and AudioService notified before onHandleIntent checks for a cancel, which
        // can still overwrite the status.
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      } catch (FileNotFoundException fnf) {
        // Leaves playlist null, so onHandleIntent sends PLAYLIST_NOT_LOADED carrying NOT_FOUND.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  private void savePlaylist(final Playlist playlist,
                            final String filename) {
    // A null playlist or a null or empty filename falls through to ERROR_SAVING without touching
    // the loader.
    if ((playlist != null) && (filename != null) &&
        !"".equals(filename)) {
      // Set here as well as in onHandleIntent, because a save started after expanding arrives with
      // status EXPANDED, and onDestroy only spares the loader while status is SAVING.
      setStatus(PlaylistStatus.SAVING);

      loader = new PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);

          setStatus(PlaylistStatus.SAVED);

          Intent intent = new Intent();
          intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
          intent.addCategory(Intent.CATEGORY_DEFAULT);
          intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
          localBroadcaster.sendBroadcast(intent);
          // Returning here skips the error status and broadcast below, which every other path
          // reaches.
          return;

        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  private void setStatus(final PlaylistStatus stat) {
    // The field is updated first so broadcastError, which reads it, sees the new value; commit
    // writes synchronously before the next step runs.
    this.status = stat;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                                                   MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("STATUS", stat.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(final String filename,
                              final String playlistId) {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Carries whatever status was set last, so callers set the error status before calling this.
    intent.putExtra(EXTRA_PREFIX + "STATUS", status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
    }
    localBroadcaster.sendBroadcast(intent);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if ((getActionPrefix() + "action.LOAD").equals(action)) {
        // Written before validating the filename, so readers see LOADING even for a request that
        // fails at once.
        setStatus(PlaylistStatus.LOADING);

        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        final long maxAge = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }

        final Playlist playlist = loadPlaylist(filename, maxAge);
        // Checked after loading returns, so a cancel that arrives mid-load replaces FRESH, STALE
        // or an error with CANCELLED_LOADING.
        if (cancelled || (loader != null &&
                          loader.isCancelled()) || (expander != null &&
                                          expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        else if (playlist != null) {
          // Done loading.
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Published before the broadcast is sent, so receivers calling getCurrentPlaylist get
            // the new playlist.
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
            localBroadcaster.sendBroadcast(broadcast);
          }
          return;
        }

        // Reached when loadPlaylist returned null without a cancel, leaving status at STALE,
        // NOT_FOUND or ERROR_LOADING, which the broadcast reports.
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
        broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
        localBroadcaster.sendBroadcast(broadcast);
      }

      else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        Playlist playlist = null;

        // Read once so the rest of the expansion works on the same playlist even if
        // currentPlaylist is replaced meanwhile.
        final Playlist originalPlaylist = currentPlaylist;
        if (originalPlaylist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String originalPlaylistId = originalPlaylist.playlistId;

        // Each of the four extras must name a string-array resource; missing ones default to 0.
        final int filesResId = intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
        final int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);
        final int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
        final int typesResId = intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        // An empty filename disables the save; a null one does not, and savePlaylist then reports
        // ERROR_SAVING.
        final boolean save = !"".equals(filename) && (intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false));

        // A cancel received before this point stops the job before any resources are read.
        if (cancelled) {
          playlist = null;
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylist.playlistId);
          return;
        } else if (originalPlaylist != null) {
          final Resources r = getResources();
          if (r != null) {
            expander = new PlaylistExpander(originalPlaylist.playlistId,
                                            originalPlaylist.name);
            if (expander != null) {
              final String[] files = r.getStringArray(filesResId);
              final String[] titles = r.getStringArray(titlesResId);
              final String[] descriptions = r.getStringArray(descriptionsResId);
              final String[] types = r.getStringArray(typesResId);

              // The expanded playlist keeps the original's id, name, description, author, category
              // and cover art; only the tracks come from the resource arrays.
              expander.description = originalPlaylist.description;
              expander.author = originalPlaylist.author;
              expander.category = originalPlaylist.category;
              expander.coverArt = originalPlaylist.coverArt;
              playlist = expander.expand(files, titles, descriptions, types).build();
            }
          }
        }
        // Checked before the result, so a cancel during expand wins even when a playlist was
        // built.
        if ((expander != null) && (expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, originalPlaylistId);
          return;
        } else if (playlist != null) {
          // Done expanding.
          setStatus(PlaylistStatus.EXPANDED);

          // AudioService is handed the original playlist, while currentPlaylist is replaced with
          // the expanded one just below.
          AudioService.onPlaylistExpanded(originalPlaylist);
          if (playlist != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlist.playlistId);
            localBroadcaster.sendBroadcast(broadcast);
          }

          // The save runs in this same job, after the EXPANDED broadcast has been sent.
          if (save) {
            savePlaylist(playlist, filename);
          }
        } else {
          // Could not expand.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, originalPlaylistId);
        }
      }

      else if ((getActionPrefix() + "action.SAVE").equals(action)) {
        // SAVE writes whatever currentPlaylist holds when this intent is handled, not when it was
        // sent.
        setStatus(PlaylistStatus.SAVING);

        final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
        final Playlist playlist = getCurrentPlaylist();

        savePlaylist(playlist, filename);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent,
                            int flags,
                            int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      // Runs before the intent is queued, so it takes effect even while another intent is being
      // handled.
      if ((getActionPrefix() + "action.CANCEL").equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.loadState = PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    // The CANCEL intent is still queued, but onHandleIntent matches no branch for it and does
    // nothing.
    return super.onStartCommand(intent, flags, startId);
  }
}
