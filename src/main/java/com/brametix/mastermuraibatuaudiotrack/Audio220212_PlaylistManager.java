/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, and reports each outcome
 * through local broadcasts. Each step records a PlaylistStatus both in a field and in shared
 * preferences, so other components can check progress through the static getStatus and is…
 * predicates. LOAD reads a file through a PlaylistLoader and stores the result in the static
 * loadedPlaylist. EXPAND rebuilds that playlist from resource string arrays, replaces it, and can
 * then save it. SAVE writes the current loadedPlaylist to a file. CANCEL is handled in
 * onStartCommand on the main thread, which sets flags that the worker checks between steps.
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

public class Audio220212_PlaylistManager extends IntentService
{
   /**
    * These constants are built by calling getPrefix during static initialisation; this works
    * because getPrefix returns a literal and reads no other static field.
    */
   static final String ACTION_CANCEL = getPrefix()+ "action.CANCEL";
   private static final String ACTION_EXPAND = getPrefix()+ "action.EXPAND";
   static final String ACTION_LOAD = getPrefix()+ "action.LOAD";
   private static final String ACTION_SAVE = getPrefix()+ "action.SAVE";
   
   /**
    * All of these are sent through LocalBroadcastManager, so only receivers registered in the same
    * process get them.
    */
   private static final String BROADCAST_ERROR = getPrefix()+ "broadcast.ERROR";
   static final String BROADCAST_PLAYLIST_EXPANDED = getPrefix()+ "broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_PLAYLIST_LOADED = getPrefix()+ "broadcast.PLAYLIST_LOADED";
   private static final String BROADCAST_PLAYLIST_NOT_LOADED = getPrefix()+ "broadcast.PLAYLIST_NOT_LOADED";
   private static final String BROADCAST_PLAYLIST_SAVED = getPrefix()+ "broadcast.PLAYLIST_SAVED";
   
   static final String EXTRA_DESCRIPTIONS_RES_ID = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_FILENAME = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME";
   static final String EXTRA_FILES_RES_ID = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID";
   static final String EXTRA_MAX_AGE_MILLISECS = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS";
   static final String EXTRA_PLAYLIST_ID = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   static final String EXTRA_STATUS = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS";
   static final String EXTRA_TITLES_RES_ID = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID";
   static final String EXTRA_TRACK_TYPES_RES_ID = "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   
   /**
    * The status is stored in this preferences file under the key PREF_NAME_STATUS, as the enum
    * constant's name.
    */
   static final String PREF_NAME = "com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager";
   static final String PREF_NAME_STATUS = "STATUS";
   
   // one day
   private static final long DEFAULT_MAX_AGE_MILLIS = 86400000L;
   
   /**
    * Static, so it outlives a single service instance; getLoadedPlaylist and setLoadedPlaylist
    * expose it, and EXPAND and SAVE both work on whatever it holds.
    */
   private static Playlist loadedPlaylist = null;
   
   private LocalBroadcastManager broadcastManager;
   /**
    * These three fields are volatile because the worker thread writes them while onStartCommand
    * and onDestroy read or change them on the main thread.
    */
   private volatile Playlist.PlaylistExpander expander;
   private volatile Playlist.PlaylistLoader loader;
   private volatile boolean cancelled;
   
   /**
    * In-memory copy of the last status set; broadcastError and the NOT_LOADED broadcast read it,
    * so the status must be set before those broadcasts are sent.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
   
   public Audio220212_PlaylistManager()
   {
      super("Audio220212_PlaylistManager");
   }
   
   /**
    * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age is
    * accepted.
    */
   static Intent createLoadIntent(final Context context, final String filename)
   {
      Intent intent;

      intent = new Intent(ACTION_LOAD, null, context, Audio220212_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, filename);
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
      
      return intent;
   }
   
   /**
    * Returns null on cancellation, failure, staleness, a missing file or an IOException, and sets
    * a matching status for each case except cancellation. On cancellation the status stays LOADING
    * and onHandleIntent reports it.
    */
   private Playlist loadPlaylist(final String filename, final long maxAgeMillis)
   {
      PlaylistStatus stat;
      
      Playlist playlist;
      
      long age, now;
      
      playlist = null;
      loader = new Playlist.PlaylistLoader();
      
      if(loader != null)
      {
         try
         {
            // The time is taken before open, so the time spent opening the file is not counted in
            // the age.
            now = System.currentTimeMillis();
            
            loader.open(this, filename);
            
            if(loader.isCancelled() || loader.isFailed())
            {
               // loading was cancelled or failed
               playlist = null;
               if(loader.isFailed())
               {
                  setStatus(PlaylistStatus.ERROR_LOADING);
               }
               return playlist;
            }
            
            age = now - loader.fileTimestamp;
            
            // Example: maxAgeMillis is 86400000 and the file timestamp is two days old, so age is
            // 172800000, which exceeds the limit and gives STALE. A timestamp in the future gives
            // a negative age, which is also treated as stale.
            if(maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis))
            {
               // playlist is too old
               playlist = null;
               
               stat = PlaylistStatus.STALE;
               setStatus(stat);
               
               return playlist;
            }
            
            playlist = loader.readPlaylist(this); 
            
            stat = PlaylistStatus.FRESH;
            setStatus(stat);
            
            // AudioService is told here, before onHandleIntent stores the playlist in
            // loadedPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
         }
         catch(final FileNotFoundException e)
         {
            playlist = null;
            
            stat = PlaylistStatus.NOT_FOUND;
            setStatus(stat);
         }
         catch(final IOException e)
         {
            playlist = null;
            
            e.printStackTrace();
            
            stat = PlaylistStatus.ERROR_LOADING;
            setStatus(stat);
         }
      }
      
      return playlist;
   }
   
   /**
    * Returns UNKNOWN if nothing has been stored yet. setStatus always writes enum names, so
    * valueOf maps the stored string back to the constant.
    */
   static PlaylistStatus getStatus(final ContextWrapper cwrap)
   {
      PlaylistStatus status;
      SharedPreferences pref;
      
      status = PlaylistStatus.UNKNOWN;
      
      pref = cwrap.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      
      if(pref != null && pref.contains(PREF_NAME_STATUS))
      {
         status = PlaylistStatus.valueOf(pref.getString(PREF_NAME_STATUS, 
            PlaylistStatus.UNKNOWN.name()));
      }
      
      return status;
   }
   
   public static String getPrefix()
   {
      return "com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.";
   }
   
   /**
    * Lets other code replace the playlist that later EXPAND and SAVE intents act on.
    */
   static void setLoadedPlaylist(final Playlist loadedPlaylist)
   {
      com.brametix.mastermuraibatuaudiotrack.Audio220212_PlaylistManager.loadedPlaylist =
         loadedPlaylist;
   }
   
   /**
    * A null playlist, a null filename or an empty filename gives ERROR_SAVING and an error
    * broadcast without writing anything. On success a SAVED broadcast carries the filename.
    */
   private void savePlaylist(final Playlist playlist, final String filename)
   {
      Intent intent;
      
      if(playlist == null || filename == null || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
         return;
      }
      
      setStatus(PlaylistStatus.SAVING);
      
      // This replaces the loader field, so a CANCEL arriving now marks the save loader cancelled.
      // onDestroy, however, leaves it alone while the status is SAVING.
      loader = new Playlist.PlaylistLoader(playlist);
      
      if(loader == null)
      {
         return;
      }
      
      try
      {
         loader.save(this, filename);
         
         setStatus(PlaylistStatus.SAVED);
         
         intent = new Intent();
         intent.setAction(BROADCAST_PLAYLIST_SAVED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         intent.putExtra(EXTRA_FILENAME, filename);
     
         broadcastManager.sendBroadcast(intent);
      }
      catch(final IOException e)
      {
         e.printStackTrace();
         
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
   
   /**
    * commit writes synchronously, so once this returns, getStatus called from any component in the
    * process sees the new value.
    */
   private void setStatus(final PlaylistStatus stat)
   {
      SharedPreferences.Editor editor;
      SharedPreferences pref;
      
      status = stat;
      
      pref = this.getSharedPreferences(PREF_NAME, MODE_PRIVATE);
      
      if(pref != null && (editor = pref.edit()) != null)
      {
         editor.putString(PREF_NAME_STATUS, stat.name());
         // The boolean result of commit is ignored; the in-memory field has already been updated
         // even if the write fails.
         editor.commit();
      }
   }
   
   /**
    * The broadcast includes the current status name, which is how receivers tell apart the
    * different failure and cancellation cases. The filename and playlist ID are added only when
    * they are not null.
    */
   private void broadcastError(final String filename, final String playlistID)
   {
      Intent intent;
      
      intent = new Intent();
      intent.setAction(BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(EXTRA_STATUS, status.name());
      if(filename != null)
      {
         intent.putExtra(EXTRA_FILENAME, filename);
      }
      if(playlistID != null)
      {
         intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
      }
      
      broadcastManager.sendBroadcast(intent);
   }
   
   static Playlist getLoadedPlaylist()
   {
      return loadedPlaylist;
   }
   
   /**
    * These predicates read the persisted status, not the field, so they work from any
    * ContextWrapper without a service instance.
    */
   static boolean isExpanding(final ContextWrapper cwrap)
   {
      PlaylistStatus stat;
      
      stat = getStatus(cwrap);
      
      return stat == PlaylistStatus.EXPANDING;
   }
   
   static boolean isLoadingOrExpanding(final ContextWrapper cwrap)
   {
      PlaylistStatus stat;
      
      stat = getStatus(cwrap);
      
      return stat == PlaylistStatus.LOADING || stat == PlaylistStatus.EXPANDING;
   }
   
   static boolean isSavingOrExpanding(final ContextWrapper cwrap)
   {
      PlaylistStatus stat;
      
      stat = getStatus(cwrap);
      
      return stat == PlaylistStatus.SAVING || stat == PlaylistStatus.EXPANDING;
   }
   
   @Override
   public void onCreate()
   {
      super.onCreate();
      // Created here so that every onHandleIntent and helper call can broadcast; they all assume
      // this is already set.
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }
   
   @Override
   public void onDestroy()
   {
      // A running load is marked cancelled, but a save is allowed to continue unless the status is
      // SAVING. Any pending or running expansion is cancelled.
      if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
      {
         loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }
      
      if(expander != null && (expander.isPending() || expander.isRunning()))
      {
         expander.cancel();
      }
      
      super.onDestroy();
   }
   
   @Override
   protected void onHandleIntent(final Intent intent)
   {
      Intent bcastIntent; // broadcast intent
      
      Playlist playlist, source;
      
      String action, filename, playlistID;
      
      long maxAgeMillis;
      
      int filesResID, titlesResID, descrsResID, trackTypesResID;
      
      boolean saveAfterExpand;
      
      Resources res;
      
      if(intent != null)
      {
         action = intent.getAction();
         
         if(ACTION_LOAD.equals(action))
         {
            // Set before anything else, so isLoadingOrExpanding returns true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // If the intent has no max-age extra, the one-day default applies; createLoadIntent
            // always sets 0.
            maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
               DEFAULT_MAX_AGE_MILLIS);

            if(filename != null && !"".equals(filename))
            {
               playlist = loadPlaylist(filename, maxAgeMillis);
               
               // Cancellation takes precedence over a loaded playlist. Any of the three flags
               // leads to CANCELLED_LOADING and an error broadcast, and loadedPlaylist is left
               // unchanged.
               if(cancelled || (loader != null && loader.isCancelled()) || 
                  (expander != null && expander.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
                  return;
               }
               
               if(playlist != null)
               {
                  if(playlist != null)
                  {
                     bcastIntent = new Intent();
                     bcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                     bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // loadedPlaylist is replaced only when a load succeeds and was not cancelled.
                     loadedPlaylist = playlist;
                     bcastIntent.putExtra(EXTRA_FILENAME, filename);
                     bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                  
                     broadcastManager.sendBroadcast(bcastIntent);
                  }
               }
               else
               {
                  bcastIntent = new Intent();
                  bcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                  bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  // The status lets receivers tell why nothing was loaded, for example STALE,
                  // NOT_FOUND or ERROR_LOADING.
                  bcastIntent.putExtra(EXTRA_STATUS, status.name());
                  bcastIntent.putExtra(EXTRA_FILENAME, filename);
                  
                  broadcastManager.sendBroadcast(bcastIntent);
                  
                  return;
               }
            }
            else
            {
               // Reached when the filename is null or empty.
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
               return;
            }
         }
         else if(ACTION_EXPAND.equals(action))
         {
            setStatus(PlaylistStatus.EXPANDING);
            
            // source keeps the playlist as it was before expansion; the success path later passes
            // it to AudioService.
            playlist = loadedPlaylist;
            source = playlist;
            saveAfterExpand = false;
            
            if(playlist != null)
            {
               playlistID = playlist.playlistId;
               
               filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               descrsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               filename = intent.getStringExtra(EXTRA_FILENAME);
               
               // A null filename also passes this test, so saving can be requested. savePlaylist
               // then rejects the null filename with ERROR_SAVING after a successful expansion.
               if(!"".equals(filename))
               {
                  saveAfterExpand = 
                     intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               }
               
               // Checks for a CANCEL that arrived through onStartCommand before any resources were
               // read.
               if(cancelled)
               {
                  playlist = null;
                  
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, source.playlistId);
                  return;
               }
               else if(playlist != null)
               {
                  res = getResources();
                  
                  if(res == null)
                  {
                     playlist = null;
                  }
                  else
                  {
                     // The expander is stored in the field so that onStartCommand or onDestroy can
                     // cancel it while expand is running on this thread.
                     expander = new Playlist.PlaylistExpander(playlist.playlistId, 
                        playlist.name);
                     
                     if(expander != null)
                     {
                        // The four arrays come from resource ids passed as intent extras. They are
                        // given to expand in the order files, titles, descriptions, types.
                        String[] filenames = res.getStringArray(filesResID),
                           titles = res.getStringArray(titlesResID),
                           descriptions = res.getStringArray(descrsResID);
                        String[] types = res.getStringArray(trackTypesResID);
                        
                        // Metadata that expand does not receive as arrays is copied from the
                        // source playlist, so the rebuilt playlist keeps it.
                        expander.description = playlist.description;
                        expander.language = playlist.language;
                        expander.category = playlist.category;
                        expander.homepage = playlist.homepage;
                        
                        playlist = expander.expand(filenames, titles, descriptions, types).build();
                     }
                     else
                     {
                        playlist = null;
                     }
                  }
               }
               
               // Checked after expand returns, so a cancel that arrived during expansion wins over
               // its result.
               if(expander != null && expander.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistID);
               }
               else if(playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
               
                  // AudioService receives the pre-expansion source; loadedPlaylist is then
                  // replaced by the expanded build.
                  AudioService.onPlaylistExpanded(source);
                  
                  if(playlist != null)
                  {
                     bcastIntent = new Intent();
                     bcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                     bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     loadedPlaylist = playlist;
                     bcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                  
                     broadcastManager.sendBroadcast(bcastIntent);
                  }
                  
                  // The save writes the expanded playlist, not the source. Its SAVED or error
                  // broadcast follows the EXPANDED broadcast.
                  if(saveAfterExpand)
                  {
                     savePlaylist(playlist, filename);
                  }
               }
               else
               {
                  setStatus(PlaylistStatus.ERROR_EXPANDING);
                  broadcastError(null, playlistID);
               }
            }
            else
            {
               // There is no loaded playlist to expand, so there is no ID to report either.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if(ACTION_SAVE.equals(action))
         {
            // savePlaylist sets SAVING again itself. Setting it here as well means
            // isSavingOrExpanding is true from the moment the intent is handled.
            setStatus(PlaylistStatus.SAVING);
            
            playlist = loadedPlaylist;
            filename = intent.getStringExtra(EXTRA_FILENAME);
            
            savePlaylist(playlist, filename);
         }
         else if(ACTION_CANCEL.equals(action))
         {
            // Nothing to do here: cancelling is handled in onStartCommand,
            // which has already told the loader and expander to stop.
         }
      }
   }
   
   /**
    * Runs on the main thread when the intent arrives, before it is queued, so CANCEL can reach a
    * load or expansion that is already running. The cancelled flag is never reset, so any LOAD or
    * EXPAND this instance handles afterwards ends as cancelled.
    */
   @Override
   public int onStartCommand(final Intent intent, final int flags, final int startId)
   {
      String action;
      
      if(intent != null)
      {
         action = intent.getAction();
         
         if(ACTION_CANCEL.equals(action))
         {
            cancelled = true;
            
            if(loader != null)
            {
               loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
            if(expander != null)
            {
               expander.cancel();
            }
            
            // Stops the service; onDestroy then cancels the expander and the loader in the same
            // way.
            stopSelf();
         }
         
      }
      
      // The super call still queues the CANCEL intent, and onHandleIntent takes no action for it.
      return super.onStartCommand(intent, flags, startId);
   }
}
