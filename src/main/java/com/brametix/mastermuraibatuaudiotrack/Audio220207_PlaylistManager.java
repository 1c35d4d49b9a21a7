/*
 * Loads, expands and saves playlists on the IntentService worker thread, one queued LOAD, EXPAND
 * or SAVE intent at a time. CANCEL is handled at once in onStartCommand on the main thread by
 * marking the active loader or expander cancelled. Each step's status is kept in a field and also
 * written to private SharedPreferences under "STATUS", so other components can query it through
 * the static readers. Results go out as local broadcasts. The static currentPlaylist is the shared
 * result: LOAD and EXPAND replace it, and SAVE writes it to a file.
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

public class Audio220207_PlaylistManager extends IntentService
{
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status;
  /**
   * Replaced by each loadPlaylist and savePlaylist call; the main thread cancels it through
   * loadState, hence volatile.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  /**
   * Set by CANCEL on the main thread and checked by the worker after a load and before an
   * expansion.
   */
  private volatile boolean cancelled;
  /**
   * Static, so it outlives each service instance; callers share it through getCurrentPlaylist and
   * setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  private LocalBroadcastManager broadcastManager;

  /**
   * Returns UNKNOWN when no status has been stored yet; valueOf throws if the stored text is not a
   * PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    SharedPreferences localSharedPreferences;
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    if ((localSharedPreferences = wrapper.getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager", Context.MODE_PRIVATE)) != null && localSharedPreferences.contains("STATUS"))
      result = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return result;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper wrapper)
  {
    return Audio220207_PlaylistManager.readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }

  /**
   * True while a LOAD or EXPAND has its status persisted.
   */
  static boolean isLoadingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = Audio220207_PlaylistManager.readStatus(wrapper);
    boolean result;
    if (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING)
      result = true;
    else
      result = false;
    return result;
  }

  static boolean isSavingOrExpanding(ContextWrapper wrapper)
  {
    PlaylistStatus status = Audio220207_PlaylistManager.readStatus(wrapper);
    boolean result;
    if (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING)
      result = true;
    else
      result = false;
    return result;
  }

  public Audio220207_PlaylistManager()
  {
    super("Audio220207_PlaylistManager");
    status = PlaylistStatus.UNKNOWN;
  }

  public static String getActionPrefix()
  {
    return "com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.";
  }

  /**
   * Max age 0 means loadPlaylist accepts a saved file of any age; the 86,400,000 ms (24 h) default
   * in onHandleIntent only applies when this extra is absent.
   */
  static Intent createLoadIntent(Context context, String filename)
  {
	  Intent intent;
    (intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.action.LOAD", null, context, Audio220207_PlaylistManager.class)).putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running load is marked cancelled on destroy, but not while status is SAVING, so a save in
    // progress is left to finish.
    if(status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
      loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
    if(expander != null && (expander.isRunning() || expander.isPending()))
      expander.cancel();
    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if(intent != null)
    {
      // Handled here because IntentService runs queued intents one after another, so a CANCEL
      // reaching onHandleIntent would only arrive after the running job ended.
      if("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.action.CANCEL".equals(intent.getAction()))
      {
        cancelled = true;
        if(loader != null)
          loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        if(expander != null)
          expander.cancel();
        stopSelf();
      }
    }
    // Every intent, CANCEL included, is still queued for the worker; onHandleIntent ignores
    // CANCEL.
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if(intent != null)
    {
      String action = intent.getAction();
      String filename;
      Playlist playlist;
      Intent broadcastIntent;
      long maxAge;
      if("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.action.LOAD".equals(action))
      {
        // Persisted before the work starts, so isLoadingOrExpanding reports true during the load.
        setStatus(PlaylistStatus.LOADING);
        filename = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");
        maxAge = intent.getLongExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000);
        if(filename != null && !"".equals(filename))
        {
          playlist = loadPlaylist(filename, maxAge);
          // A cancellation from any of the three sources wins over a loaded playlist.
          if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if(playlist != null)
          {
            if(playlist != null)
            {
              broadcastIntent = new Intent();
              broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcastIntent.addCategory("android.intent.category.DEFAULT");
              // Replaced before the broadcast so that receivers calling getCurrentPlaylist see the
              // new playlist.
              currentPlaylist = playlist;
              broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
              broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
              broadcastManager.sendBroadcast(broadcastIntent);
            }
          }
          else
          {
            broadcastIntent = new Intent();
            broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastIntent.addCategory("android.intent.category.DEFAULT");
            // loadPlaylist has already set the reason (STALE, NOT_FOUND or ERROR_LOADING); this
            // extra passes it to receivers.
            broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS", status.name());
            broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
            broadcastManager.sendBroadcast(broadcastIntent);
          }
        }
        else
        {
          // A missing or empty filename fails without trying to load.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else
      {
        if ("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.action.EXPAND".equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the current playlist, so it needs an earlier LOAD or
            // setCurrentPlaylist.
            Playlist oldPlaylist = currentPlaylist;
            if (oldPlaylist != null) {
                String playlistId = oldPlaylist.playlistId;
                int filesResId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descriptionsResId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trackTypesResId = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                String resultFilename = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");
                boolean afterExpand = false;
                // A null filename passes this check, but savePlaylist then rejects it with
                // ERROR_SAVING.
                if (!"".equals(resultFilename) && intent.getBooleanExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                    afterExpand = true;
                }
                Playlist expanded = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The expander gets the old playlist's id, folder and four directories,
                        // and expand(...).build() produces the new playlist.
                        expander = new Playlist.PlaylistExpander(oldPlaylist.playlistId, oldPlaylist.folder);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] tracks = res.getStringArray(trackTypesResId);
                            expander.fileDir = oldPlaylist.fileDir;
                            expander.descDir = oldPlaylist.descDir;
                            expander.titleDir = oldPlaylist.titleDir;
                            expander.typeDir = oldPlaylist.typeDir;
                            expanded = expander.expand(files, titles, descriptions, tracks).build();
                        }
                    }
                }
                // A cancelled expander wins over any playlist it built.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (expanded != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService is told with the old playlist, before currentPlaylist is
                    // replaced.
                    AudioService.onPlaylistExpanded(oldPlaylist);
                    if (expanded != null) {
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory("android.intent.category.DEFAULT");
                        currentPlaylist = expanded;
                        broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", expanded.playlistId);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // Saving comes after the EXPANDED broadcast, so receivers get that broadcast
                    // before any SAVED or save-error broadcast.
                    if (afterExpand) {
                        savePlaylist(expanded, resultFilename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else {
                // No current playlist, so the error carries no playlist id.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            }
            return;
        }
        if("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.action.SAVE".equals(action))
        {
          setStatus(PlaylistStatus.SAVING);
          filename = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");
          // If no playlist is current, savePlaylist reports ERROR_SAVING.
          savePlaylist(currentPlaylist, filename);
        }
        else
        {
          if (!"com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.action.CANCEL".equals(action))
        	  return;
        }
      }
    }
  }

  private Playlist loadPlaylist(String filename, long maxAge)
  {
    Playlist result = null;
    // Kept in the field so that CANCEL and onDestroy can reach it.
    if((loader = new Playlist.PlaylistLoader()) != null)
    {
      try
      {
        long currentTime;
        // Taken before opening, so the age is measured from when the load began.
        currentTime = System.currentTimeMillis();
        loader.open(this, filename);
        // A cancelled or failed loader gives no playlist. A failure sets ERROR_LOADING; a cancel is
        // left for the caller to interpret.
        if(loader.isCancelled() || loader.isFailed())
        {
          result = null;
          if(!loader.isCancelled())
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          // For example, now 10,000 and file timestamp 4,000 give an age of 6,000; with maxAge
          // 5,000 the file is STALE. A negative age (timestamp in the future) is also stale.
          long age = currentTime - loader.fileTimestamp;
          // a non-positive maximum age accepts any saved playlist
          if(maxAge > 0 && (age < 0 || age > maxAge))
          {
            setStatus(PlaylistStatus.STALE);
            result = null;
          }
          else
          {
            result = loader.readPlaylist(this);
            // FRESH is set only after readPlaylist returns, and AudioService then receives the
            // result.
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(result);
          }
        }
      }
      catch(FileNotFoundException e)
      {
        // Must come before the IOException catch because FileNotFoundException is a subclass of
        // it.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch(IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  private void savePlaylist(Playlist playlist, String filename)
  {
    if(playlist == null || filename == null || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      // While status is SAVING, onDestroy leaves this loader running.
      if((loader = new Playlist.PlaylistLoader(playlist)) != null)
      {
        try
        {
          loader.save(this, filename);
          // SAVED is persisted before the broadcast, so receivers reading the status see it.
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_SAVED");
          broadcastIntent.addCategory("android.intent.category.DEFAULT");
          broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
          broadcastManager.sendBroadcast(broadcastIntent);
        }
        catch(IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(filename, null);
        }
      }
    }
  }

  /**
   * commit writes synchronously, so readStatus from another component sees the new value as soon
   * as this returns.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences sharedPreferences;
    if((sharedPreferences = getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager", Context.MODE_PRIVATE)) != null)
    {
      SharedPreferences.Editor editor;
      if((editor = sharedPreferences.edit()) != null)
      {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  private void broadcastError(String filename, String playlist_id)
  {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.ERROR");
    broadcastIntent.addCategory("android.intent.category.DEFAULT");
    // Carries the status just set, so receivers can tell which step failed or was cancelled;
    // filename and id are added only when non-null.
    broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS", status.name());
    if(filename != null)
      broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
    if(playlist_id != null)
      broadcastIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", playlist_id);
    broadcastManager.sendBroadcast(broadcastIntent);
  }

  
}
