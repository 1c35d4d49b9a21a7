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

/**
 * Runs load, expand and save requests one at a time on the IntentService worker thread, while
 * cancel requests act at once in onStartCommand. Each status change is mirrored to shared
 * preferences so clients can poll it.
 */
public class Audio220214_PlaylistManager extends IntentService
{
	private static final String ACTION_PREFIX 		= "com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.";
	private static final String BROADCAST_PREFIX 	= ACTION_PREFIX + "broadcast.";
	private static final String EXTRA_PREFIX 		= "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.";

	public static final String ACTION_LOAD 			= ACTION_PREFIX + "action.LOAD";
	public static final String ACTION_SAVE			= ACTION_PREFIX + "action.SAVE";
	public static final String ACTION_EXPAND		= ACTION_PREFIX + "action.EXPAND";
	public static final String ACTION_CANCEL		= ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME 				= EXTRA_PREFIX + "FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS 		= EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "PLAYLIST_ID";
	public static final String EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID		= EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	public static final String EXTRA_STATUS					= EXTRA_PREFIX + "STATUS";
	public static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	public static final String BROADCAST_PLAYLIST_EXPANDED	=	BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_LOADED	=	BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED		=	BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED=	BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR				=	BROADCAST_PREFIX + "ERROR";
	
	private static final String PREF_NAME					= "com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager";
	private static final String PREF_STATUS					= "STATUS";

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile. Once
	 * set, it stays true for the life of this instance.
	 */
	private volatile boolean cancelled = false;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	private LocalBroadcastManager broadcaster;
	
	//Only one loaded playlist is kept at a time, in a static variable.
	private static Playlist currentPlaylist = null;
	
	
	//Create an intent to load a playlist from a file
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio220214_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A value of 0 turns off the age check in loadPlaylist, so a load from this intent accepts
		// a file of any age.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); 
		return intent;
	}
	
	//Attempt to load a playlist from a file, status will be set to
	//one of the following on return:
	//		FRESH			- the playlist was loaded
	//		NOT_FOUND 		- the file was not found
	//		ERROR_LOADING	- file found, but an error occurred during loading
	//		STALE			- file found, but too old, playlist returned will be null
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
	{
		Playlist playlist = null;
		try
		{
			loader = new Playlist.PlaylistLoader();
			if (loader != null)
			{
				// Taken before open, so the age is measured from when the load started.
				long start = System.currentTimeMillis();
				loader.open(this, filename);
				// If the loader was cancelled or failed, null is returned. A cancel leaves the status
				// as the caller set it; a failure sets ERROR_LOADING.
				if (!loader.isCancelled() && !loader.isFailed())
				{
					// For example, saved at 1,000 and started at 86,401,000 gives 86,400,000 ms,
					// exactly one day, which still passes a one-day limit.
					long ageMillisecs = start - loader.fileTimestamp;
					if (maxAgeMillisecs > 0)
					{
						// A negative age means the save time is later than now, so that is treated
						// as stale too.
						if (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)
						{
							//Don't load stale playlist - too old
							setStatus(PlaylistStatus.STALE);
							playlist = null;
							return playlist;
						}
					}
					playlist = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				}
				else if (loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			return playlist;
		}
		catch (FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}
	
	//Read the current status from the shared preferences, which
	//are available to clients at any time - even when we are not running
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_STATUS))
			{
				// valueOf needs the stored string to be an exact PlaylistStatus name, and
				// setStatus only ever writes status.name().
				status = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	} 

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}
	
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		//If inputs are bad, bail now
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			// The status is set first because broadcastError sends the current status.
			broadcastError(filename, null);
			return;
		}
		
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader != null)
		{
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(broadcast);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}
	
	/**
	 * Every status change goes to both the field and the preferences. Broadcasts read the field,
	 * and clients read the preferences.
	 */
	private void setStatus(PlaylistStatus status)
	{
		//Set the instance variable
		this.status = status;
		//Set in shared preferences too
		SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREF_STATUS, status.name());
				// commit writes synchronously, so a client calling readStatus right after sees the
				// new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Carries the current status, so callers set the error status first. A null filename or ID is
	 * left out of the broadcast.
	 */
	private void broadcastError(String filename, String playlistID)
	{
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
		{
			broadcast.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null)
		{
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(broadcast);
	}

	
	
	//Allow clients access to the last loaded playlist
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	//Let clients know what the service is doing.
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio220214_PlaylistManager()
	{
		super("Audio220214_PlaylistManager");
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		//Cancel any load or expansion still in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isSaving()))
		{
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending()))
		{
			expander.cancel();
		}
		super.onDestroy();
	}
	
	//This is the work for the service.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			//If no intent at all given, there's nothing we can do.
			return;
		}
		
		final String action = intent.getAction();

		//If an intent signalled LOAD, we'll read in the file, deserialize
		//it now.
		if (ACTION_LOAD.equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			//Default maximum age is one day
			long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if (filename == null || "".equals(filename))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			
			Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
			// Cancellation is checked after loading and wins over any result, so a playlist loaded
			// just before a cancel is dropped.
			if (cancelled || ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null)
			{
				if (playlist != null)
				{
					//The playlist was loaded: keep it as the current playlist
					//and broadcast its ID.
					Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Stored before the broadcast goes out, so a receiver calling
					// getCurrentPlaylist gets this playlist.
					currentPlaylist = playlist;
					broadcast.putExtra(EXTRA_FILENAME, filename);
					broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
					broadcaster.sendBroadcast(broadcast);
				}
				return;
			}
			//The playlist could not be loaded.
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			// The status extra carries the reason left by loadPlaylist.
			broadcast.putExtra(EXTRA_STATUS, status.name());
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(broadcast);
		}
		//If an intent signalled EXPAND, we'll expand the current playlist
		//and then we'll save if asked.
		else if (ACTION_EXPAND.equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist newPlaylist = null;
			// Expansion builds a new playlist from the current one. With no current playlist, it
			// ends in ERROR_EXPANDING with no ID.
			Playlist playlist = currentPlaylist;
			String playlistID = null;
			if (playlist != null)
			{
				playlistID = playlist.playlistId;
				// All four resource IDs must be given, because 0 is not a valid resource ID and
				// getStringArray throws Resources.NotFoundException for it.
				final int filesResID 		= intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResID 		= intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResID 	= intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String filename 		= intent.getStringExtra(EXTRA_FILENAME);

				boolean saveWhenFinished = false;
				// Saving happens only when the flag is set and the filename is not empty.
				if (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
				{
					saveWhenFinished = true;
				}
				
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.playlistId);
					newPlaylist = null;
					return;
				}
				else
				{
					if (playlist == null)
					{
						newPlaylist = null;
					}
					else
					{
						Resources resources = getResources();
						if (resources != null)
						{
							expander = new Playlist.PlaylistExpander(playlist.playlistId, playlist.name);
							if (expander != null)
							{
								String files[] = resources.getStringArray(filesResID);
								String titles[] = resources.getStringArray(titlesResID);
								String descriptions[] = resources.getStringArray(descriptionsResID);
								String trackTypes[] = resources.getStringArray(trackTypesResID);

								// The new playlist keeps the current one's ID, name, source,
								// author, description and genre.
								expander.source = playlist.source;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.genre = playlist.genre;
								newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
				}
				if (expander != null)
				{
					// A cancel during expansion discards the result, even if build returned a
					// playlist.
					if (expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
						return;
					}
				}
				if (newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(playlist);
		
					if (newPlaylist != null)
					{
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Replaced before the broadcast, so receivers reading getCurrentPlaylist
						// see the expanded playlist.
						currentPlaylist = newPlaylist;
						broadcast.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.playlistId);
						broadcaster.sendBroadcast(broadcast);
					}
					//Save the expanded playlist if asked.
					if (saveWhenFinished)
					{
						// The status moves on to SAVING, then SAVED or ERROR_SAVING, so EXPANDED
						// does not stay in the preferences.
						savePlaylist(newPlaylist, filename);
					}
					return;
				}
				//Something went wrong.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistID);
				return;
			}
			setStatus(PlaylistStatus.ERROR_EXPANDING);
			broadcastError(null, null);
		}
		
		//If an intent signalled SAVE, we'll serialize the current playlist.
		//The playlist ID is ignored for a save request, even if given.
		else if (ACTION_SAVE.equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Saves whatever playlist is current now. A null current playlist or an empty filename
			// ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, filename);
		}
		//Cancelling is handled in onStartCommand.
		else if (ACTION_CANCEL.equals(action))
		{
		}
	}
	
	//A cancel request is handled here at once, before it is queued.
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// This runs on the main thread while the worker may still be busy, so a running load
			// or expansion sees the cancel at once.
			if (ACTION_CANCEL.equals(action))
			{
				//Flag the cancellation for the work in progress.
				cancelled = true;
				if (loader != null)
				{
					loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null)
				{
					expander.cancel();
				}
				//Now stop
				stopSelf();
			}
		}

		// The cancel intent is still queued, and onHandleIntent does nothing for it.
		return super.onStartCommand(intent, flags, startId);
	}
}
