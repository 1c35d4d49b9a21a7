/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. The last loaded or expanded playlist is kept
 * in the static currentPlaylist. Expand and save both work on that playlist, so a load (or
 * setCurrentPlaylist) must come first. Every step records a PlaylistStatus in a volatile field and
 * also in private shared preferences, so the static readStatus helpers can check progress from any
 * component. Cancel intents are handled in onStartCommand on the main thread, which flags the
 * loader and expander that are in flight.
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

public class Audio220215_PlaylistManager extends IntentService
{
   /**
    * Action and broadcast names use this prefix, and extras use EXTRAPREFIX, so the two sets of
    * strings never clash.
    */
   private static final String ACTIONPREFIX = "com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.";
   private static final String EXTRAPREFIX = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.";

   public static final String ACTION_CANCEL = Audio220215_PlaylistManager.ACTIONPREFIX + "action.CANCEL";
   public static final String ACTION_EXPAND = Audio220215_PlaylistManager.ACTIONPREFIX + "action.EXPAND";
   public static final String ACTION_LOAD = Audio220215_PlaylistManager.ACTIONPREFIX + "action.LOAD";
   public static final String ACTION_SAVE = Audio220215_PlaylistManager.ACTIONPREFIX + "action.SAVE";
   public static final String BROADCAST_EXPANDED = Audio220215_PlaylistManager.ACTIONPREFIX + "broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_LOADED = Audio220215_PlaylistManager.ACTIONPREFIX + "broadcast.PLAYLIST_LOADED";

   public static final String BROADCAST_ERROR = Audio220215_PlaylistManager.ACTIONPREFIX + "broadcast.ERROR";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = Audio220215_PlaylistManager.EXTRAPREFIX + "extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_FILENAME = Audio220215_PlaylistManager.EXTRAPREFIX + "extra.FILENAME";
   public static final String EXTRA_FILES_RES_ID = Audio220215_PlaylistManager.EXTRAPREFIX + "extra.FILES_RES_ID";
   public static final String EXTRA_MAX_AGE_MILLISECS = Audio220215_PlaylistManager.EXTRAPREFIX + "extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_PLAYLIST_ID = Audio220215_PlaylistManager.EXTRAPREFIX + "extra.PLAYLIST_ID";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = Audio220215_PlaylistManager.EXTRAPREFIX + "extra.SAVE_AFTER_EXPANDING";
   public static final String EXTRA_STATUS = Audio220215_PlaylistManager.EXTRAPREFIX + "extra.STATUS";
   public static final String EXTRA_TITLES_RES_ID = Audio220215_PlaylistManager.EXTRAPREFIX + "extra.TITLES_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = Audio220215_PlaylistManager.EXTRAPREFIX + "extra.TRACK_TYPES_RES_ID"; // int - string-array
   /**
    * The status is stored under this key as the enum constant's name(), and readStatus turns it
    * back into a constant with valueOf.
    */
   private static final String KEY_STATUS = "STATUS";
   private static final String SHARED_PREFS_NAME = "com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager";
   /**
    * Written by onStartCommand on the main thread and read by onHandleIntent on the worker thread,
    * which is why it is volatile.
    */
   private volatile boolean cancelled;
   /**
    * Held in a field so that onStartCommand and onDestroy, both on the main thread, can cancel the
    * expansion that is running.
    */
   private volatile Playlist.PlaylistExpander expander;
   /**
    * Holds the loader for the current load or save, so that cancel requests can set its loadState.
    */
   private volatile Playlist.PlaylistLoader loader;
   private volatile PlaylistStatus status;
   /**
    * Set in onCreate. Every broadcast assumes onCreate has already run.
    */
   private LocalBroadcastManager broadcastManager;

   /**
    * IntentService uses this name for its worker thread. The UNKNOWN status here lives only in
    * memory, and the stored preference is not changed.
    */
   public Audio220215_PlaylistManager()
   {
      super(Audio220215_PlaylistManager.class.getSimpleName());
      status = PlaylistStatus.UNKNOWN;
   }

   /**
    * Sets a max age of 0, which turns off the staleness check in loadPlaylist, because that check
    * needs max_age_millisecs > 0.
    */
   static Intent createLoadIntent(final Context context, final String filename)
   {
      final Intent intent = new Intent(Audio220215_PlaylistManager.ACTION_LOAD, null, context, Audio220215_PlaylistManager.class);
      intent.putExtra(Audio220215_PlaylistManager.EXTRA_FILENAME, filename);
      intent.putExtra(Audio220215_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
      return intent;
   }

   /**
    * Returns null when the file is stale, failed, missing, unreadable or cancelled, and records a
    * matching status in each case except cancellation. Example: with max 86400000 and a file
    * timestamp 25 hours old, age is 90000000, which is more than the max, so the status is STALE
    * and nothing is read. A negative age, from a timestamp in the future, also counts as stale.
    */
   private Playlist loadPlaylist(final String filename, final long max_age_millisecs)
   {
      Playlist ret_val = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null)
      {
         PlaylistStatus new_status;

         try
         {
            // The time is taken before open(), so the age is measured from the start of the load.
            final long now = System.currentTimeMillis();
            loader.open(this, filename);
            if (!loader.isCancelled())
            {
               if (!loader.isFailed())
               {
                  final long age = now - loader.fileTimestamp;
                  if ((max_age_millisecs > 0) && ((age < 0) || (age > max_age_millisecs)))
                  {
                     setStatus(PlaylistStatus.STALE);
                     return ret_val;
                  }

                  ret_val = loader.readPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);

                  // AudioService is told on the worker thread, before onHandleIntent sends
                  // BROADCAST_LOADED.
                  AudioService.onPlaylistLoaded(ret_val);
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
            }
            // cancelled loads leave the status unchanged
            return ret_val;
         } catch (final FileNotFoundException fnf) {
            new_status = PlaylistStatus.NOT_FOUND;
         } catch (final IOException ioe) {
            ioe.printStackTrace();
            new_status = PlaylistStatus.ERROR_LOADING;
         }

         // Only the exception paths reach this line, because every path through the try block
         // returns.
         setStatus(new_status);
      }
      return ret_val;
   }

   /**
    * Reads the status saved by setStatus and gives UNKNOWN when nothing is stored. It works even
    * when the service is not running. valueOf throws IllegalArgumentException if the stored string
    * is not a constant name.
    */
   static PlaylistStatus readStatus(final ContextWrapper context)
   {
      PlaylistStatus ret_val = PlaylistStatus.UNKNOWN;

      final SharedPreferences prefs = context.getSharedPreferences(Audio220215_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
      if ((prefs != null) && prefs.contains(Audio220215_PlaylistManager.KEY_STATUS))
      {
         ret_val = PlaylistStatus.valueOf(prefs.getString(Audio220215_PlaylistManager.KEY_STATUS, ret_val.name()));
      }
      return ret_val;
   }

   public static String getActionPrefix()
   {
      return Audio220215_PlaylistManager.ACTIONPREFIX;
   }

   /**
    * Replaces the playlist that the next expand or save request will use.
    */
   static void setCurrentPlaylist(final Playlist playlist)
   {
      Audio220215_PlaylistManager.currentPlaylist = playlist;
   }

   /**
    * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
    * broadcast. A successful save sets SAVED and sends BROADCAST_SAVED with the filename. An
    * IOException ends in ERROR_SAVING.
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      boolean saved = playlist != null && filename != null && !"".equals(filename);

      if (saved)
      {
         // While the status is SAVING, onDestroy leaves the loader alone, so a save is not
         // cancelled by the service stopping.
         setStatus(PlaylistStatus.SAVING);
         loader = new Playlist.PlaylistLoader(playlist);
         if (loader != null)
         {
            try
            {
               loader.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               final Intent intent = new Intent();
               intent.setAction(Audio220215_PlaylistManager.BROADCAST_SAVED);
               intent.addCategory(Intent.CATEGORY_DEFAULT);
               intent.putExtra(Audio220215_PlaylistManager.EXTRA_FILENAME, filename);
               broadcastManager.sendBroadcast(intent);
            } catch (final IOException ioe) {
               ioe.printStackTrace();
               saved = false;
            }
         } else {
            return;
         }
      }

      if (!saved)
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }

   /**
    * Updates the in-memory field and then the preference. commit() writes synchronously, so
    * readStatus in another component sees the new value as soon as this returns.
    */
   private void setStatus(final PlaylistStatus status)
   {
      this.status = status;
      final SharedPreferences prefs = getSharedPreferences(Audio220215_PlaylistManager.SHARED_PREFS_NAME, MODE_PRIVATE);
      if (prefs != null)
      {
         final SharedPreferences.Editor editor = prefs.edit();
         if (editor != null)
         {
            editor.putString(Audio220215_PlaylistManager.KEY_STATUS, status.name());
            editor.commit();
         }
      }
   }

   /**
    * Uses the status field as it stands, so callers always call setStatus before this to report
    * the right cause.
    */
   private void broadcastError(final String filename, final String playlist_id)
   {
      // send error broadcast with the current status
      final Intent intent = new Intent();
      intent.setAction(Audio220215_PlaylistManager.BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Audio220215_PlaylistManager.EXTRA_STATUS, status.name());
      if (filename != null)
      {
         intent.putExtra(Audio220215_PlaylistManager.EXTRA_FILENAME, filename);
      }
      if (playlist_id != null)
      {
         intent.putExtra(Audio220215_PlaylistManager.EXTRA_PLAYLIST_ID, playlist_id);
      }
      broadcastManager.sendBroadcast(intent);
   }

   static Playlist getCurrentPlaylist()
   {
      return Audio220215_PlaylistManager.currentPlaylist;
   }

   /**
    * Like the two helpers below, this checks the stored status rather than the instance field, so
    * callers only need a context.
    */
   static boolean isExpanding(final ContextWrapper context)
   {
      return PlaylistStatus.EXPANDING == readStatus(context);
   }

   static boolean isLoadingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = Audio220215_PlaylistManager.readStatus(context);
      return (PlaylistStatus.LOADING == status) || (PlaylistStatus.EXPANDING == status);
   }

   static boolean isSavingOrExpanding(final ContextWrapper context)
   {
      final PlaylistStatus status = Audio220215_PlaylistManager.readStatus(context);
      return (PlaylistStatus.SAVING == status) || (PlaylistStatus.EXPANDING == status);
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
      // Local broadcasts stay inside the app process, and receivers must register with the same
      // LocalBroadcastManager.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * Cancels work that is still running when the service is destroyed, for example after stopSelf
    * in onStartCommand. The loader is cancelled by setting its loadState directly.
    */
   @Override
   public void onDestroy()
   {
      // cancel unfinished loading (unless saving) and expanding
      if (status != PlaylistStatus.SAVING)
      {
         if (loader != null)
         {
            if (loader.isLoading() || loader.isSaving())
            {
               loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; // request cancel
            }
         }
      }

      if (expander != null)
      {
         if (expander.isPending() || expander.isRunning())
         {
            expander.cancel();
         }
      }
      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(final Intent intent)
   {
      // IntentService may hand over a null intent, and this method ignores it.
      if (intent != null)
      {
         final String action = intent.getAction();
         if (Audio220215_PlaylistManager.ACTION_LOAD.equals(action))
         {
            // LOADING is set before the filename is checked, so a missing filename moves the
            // status from LOADING to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(Audio220215_PlaylistManager.EXTRA_FILENAME);
            // If the extra is absent, the default is 86400000 ms, which is 24 hours.
            // createLoadIntent always sends 0 instead.
            final long max_age_millisecs = intent.getLongExtra(Audio220215_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
                     86400000);

            if ((filename != null) && !"".equals(filename))
            {
               final Playlist playlist = loadPlaylist(filename, max_age_millisecs);
               // Any of the three cancel signals leads to CANCELLED_LOADING, even if a playlist
               // was read. loadPlaylist itself leaves the status unchanged when it is cancelled.
               if (!cancelled && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        // send loaded broadcast
                        final Intent new_intent = new Intent();
                        new_intent.setAction(Audio220215_PlaylistManager.BROADCAST_LOADED);
                        new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is set before the broadcast, so receivers that call
                        // getCurrentPlaylist see the new playlist.
                        Audio220215_PlaylistManager.currentPlaylist = playlist;
                        new_intent.putExtra(Audio220215_PlaylistManager.EXTRA_FILENAME, filename);
                        new_intent.putExtra(Audio220215_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
                        broadcastManager.sendBroadcast(new_intent);
                     }
                  } else {
                     // send not-loaded broadcast with the current status
                     final Intent new_intent = new Intent();
                     // The status sent here is STALE, NOT_FOUND or ERROR_LOADING, as set by
                     // loadPlaylist, so receivers can tell why the load gave no playlist.
                     new_intent.setAction(Audio220215_PlaylistManager.BROADCAST_NOT_LOADED);
                     new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                     new_intent.putExtra(Audio220215_PlaylistManager.EXTRA_STATUS, status.name());
                     new_intent.putExtra(Audio220215_PlaylistManager.EXTRA_FILENAME, filename);
                     broadcastManager.sendBroadcast(new_intent);
                  }
               } else {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
            } else {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
         } else if (Audio220215_PlaylistManager.ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion always starts from the playlist set by the last load, expand or
            // setCurrentPlaylist.
            final Playlist playlist = Audio220215_PlaylistManager.currentPlaylist;
            if (playlist != null)
            {
               final String playlist_id = playlist.playlistId;
               // Each of the four resource ids is 0 when its extra is absent, and each is passed
               // to getStringArray.
               final int files_res_id = intent.getIntExtra(Audio220215_PlaylistManager.EXTRA_FILES_RES_ID, 0);
               final int titles_res_id = intent.getIntExtra(Audio220215_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
               final int descs_res_id = intent.getIntExtra(Audio220215_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int types_res_id = intent.getIntExtra(Audio220215_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
               final String filename = intent.getStringExtra(Audio220215_PlaylistManager.EXTRA_FILENAME);
               // A null filename passes this test, because "".equals(null) is false. savePlaylist
               // then rejects it with ERROR_SAVING.
               final boolean save_after_expanding = !"".equals(filename) &&
                        intent.getBooleanExtra(Audio220215_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist expanded = null;

               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist.playlistId);
                  return;
               } else if (playlist != null) {
                  final Resources res = getResources();
                  if (res != null)
                  {
                     // The id and name are passed to the constructor, and the other metadata is
                     // copied field by field below.
                     expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
                     if (expander != null)
                     {
                        final String[] res_files = res.getStringArray(files_res_id);
                        final String[] res_titles = res.getStringArray(titles_res_id);
                        final String[] res_descs = res.getStringArray(descs_res_id);
                        final String[] res_track_types = res.getStringArray(types_res_id);

                        expander.description = playlist.description;
                        expander.sortOrder = playlist.sortOrder;
                        expander.category = playlist.category;
                        expander.flags = playlist.flags;

                        // The result of build() becomes the expanded playlist, and a null result
                        // is treated as ERROR_EXPANDING below.
                        expanded = expander.expand(res_files, res_titles, res_descs, res_track_types).build();
                     }
                  }
               }

               // Cancellation is checked before success, so a cancelled expansion reports
               // CANCELLED_EXPANDING even if a playlist was built.
               if ((expander != null) && expander.isCancelled()) // we were cancelled
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlist_id);
               } else if (expanded != null) {
                  setStatus(PlaylistStatus.EXPANDED);

                  // AudioService is told before currentPlaylist is replaced and before
                  // BROADCAST_EXPANDED is sent.
                  AudioService.onPlaylistExpanded(playlist);

                  if (expanded != null)
                  {
                     // send expanded broadcast
                     final Intent new_intent = new Intent();
                     new_intent.setAction(Audio220215_PlaylistManager.BROADCAST_EXPANDED);
                     new_intent.addCategory(Intent.CATEGORY_DEFAULT);
                     // After this, ACTION_SAVE and later expands work on the expanded playlist.
                     Audio220215_PlaylistManager.currentPlaylist = expanded;
                     new_intent.putExtra(Audio220215_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.playlistId);
                     broadcastManager.sendBroadcast(new_intent);
                  }
                  if (save_after_expanding)
                  {
                     // savePlaylist sets its own statuses, so the final stored status becomes
                     // SAVED or ERROR_SAVING instead of EXPANDED.
                     savePlaylist(expanded, filename);
                  }
               } else {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlist_id);
               }
            } else {
               // With no current playlist, the error broadcast carries neither a filename nor a
               // playlist id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         } else if (Audio220215_PlaylistManager.ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again. With no current playlist, the result is
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);

            savePlaylist(Audio220215_PlaylistManager.currentPlaylist,
                     intent.getStringExtra(Audio220215_PlaylistManager.EXTRA_FILENAME));
         } else if (Audio220215_PlaylistManager.ACTION_CANCEL.equals(action)) {
            // handled in onStartCommand
         }
      }
   }

   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      // This runs on the main thread before the intent is queued, so a cancel takes effect now
      // instead of waiting behind the work that is running.
      if ((intent != null) && Audio220215_PlaylistManager.ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;

         if (loader != null)
         {
            loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED; // request cancel
         }

         if (expander != null)
         {
            expander.cancel();
         }

         // Stopping the service leads to onDestroy, which repeats the cancellation checks for the
         // loader and expander.
         stopSelf();
      }

      // The cancel intent is still passed on to IntentService, which queues it, and onHandleIntent
      // then ignores it.
      return super.onStartCommand(intent, flags, startId);
   }

   /**
    * Static, so it outlives any single service instance and is shared with the static accessors.
    */
   private static Playlist currentPlaylist;

   /**
    * Carries the status that explains a null load result, as well as the filename.
    */
   public static final String BROADCAST_NOT_LOADED = ACTIONPREFIX + "broadcast.PLAYLIST_NOT_LOADED";
   /**
    * Sent by savePlaylist with EXTRA_FILENAME after a successful save.
    */
   public static final String BROADCAST_SAVED = ACTIONPREFIX + "broadcast.PLAYLIST_SAVED";
}
