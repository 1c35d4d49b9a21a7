/*
 * Runs playlist loading, expansion and saving as queued requests on the IntentService worker
 * thread, and reports each outcome through in-process local broadcasts. Every step records a
 * PlaylistStatus both in a field and in shared preferences, so the static helpers can tell other
 * components whether work is under way without reaching the service instance. The working playlist
 * sits in a static field: LOAD fills it, EXPAND replaces it with the expanded version, and SAVE
 * writes it out, so EXPAND and SAVE need an earlier LOAD or setCurrentPlaylist call. CANCEL is
 * acted on in onStartCommand on the main thread, which sets volatile state that the worker thread
 * reads.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio220216_PlaylistManager extends IntentService
{
	// Any volatile field could be modified on a thread other than the thread
	// onHandleIntent() is running on.

	private volatile boolean cancelled;

	/**
	 * Last value passed to setStatus; broadcastError and the not-loaded broadcast send its name so
	 * receivers learn the cause.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE both read it as their
	 * input.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	/**
	 * Replaced by each load or save, and kept afterwards so cancellation and onDestroy act on the
	 * most recent one.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;

	// Builds an intent that loads a previously saved playlist from file, whatever its age
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.action.LOAD",
				null, context, Audio220216_PlaylistManager.class);
		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
		// A max age of 0 turns off the staleness test in loadPlaylist. Without this extra,
		// onHandleIntent uses its 24-hour default instead.
		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Returns the read playlist, or null when the file is stale, missing, unreadable or its open
	 * was cancelled. Each of these cases sets a matching status except the cancelled open, which
	 * onHandleIntent detects through the loader.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		loader = new Playlist.PlaylistLoader();
		Playlist playlist = null;

		if(loader != null)
		{
			try
			{
				long curTime = System.currentTimeMillis();

				loader.open(this, filename);

				if(!loader.isCancelled() && !loader.isFailed())
				{
					long loadAge = curTime - loader.fileTimestamp;

					// Age is checked only when maxAge is positive. Example: maxAge 86400000 and a
					// file stamped 90000000 ms before curTime gives loadAge 90000000, which is
					// over the limit, so the status is STALE and null is returned. A timestamp
					// later than curTime makes loadAge negative and is also treated as stale.
					if(
							(maxAge > 0L) &&
							((loadAge < 0L) || (loadAge > maxAge))
							)
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						playlist = loader.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);

						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if(loader.isFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException ex)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet. The value persists past the service's
	 * lifetime, so it reflects the last recorded step, not live state.
	 */
	static PlaylistStatus loadStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences preferences = contextWrapper.getSharedPreferences(
				"com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager", 0);
		if(null != preferences)
		{
			if(preferences.contains("STATUS"))
			{
				// valueOf throws if the stored name matches no PlaylistStatus constant.
				status = PlaylistStatus.valueOf(preferences.getString(
						"STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return "com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// A null playlist, or a null or empty filename, is reported as ERROR_SAVING without
		// touching storage.
		if(
				(null == playlist) ||
				(null == filename) ||
				("".equals(filename))
				)
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistLoader(playlist);

			if(null == loader)
			{
				return;
			}

			try
			{
				loader.save(this, filename);

				// SAVED is recorded before the broadcast, so a receiver that checks the status
				// sees the finished state.
				setStatus(PlaylistStatus.SAVED);

				// Broadcast intent to tell listeners the playlist has been saved
				Intent intent = new Intent();
				intent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
				broadcaster.sendBroadcast(intent);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;

		// Save the status to a preference
		SharedPreferences preferences = this.getSharedPreferences(
				"com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager", 0);
		if(null != preferences)
		{
			Editor editor = preferences.edit();
			if(null != editor)
			{
				editor.putString("STATUS", newStatus.name());
				// commit writes synchronously, so the static status helpers see the new value as
				// soon as setStatus returns.
				editor.commit();
			}
		}
	}

	public Audio220216_PlaylistManager()
	{
		super("Audio220216_PlaylistManager");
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
		// A busy loader is marked cancelled only when the recorded status is not SAVING. A running
		// or pending expander is always cancelled.
		if(
				(PlaylistStatus.SAVING != status) &&
				(null != loader) &&
				((loader.isLoading() || loader.isSaving()))
				)
		{
			loader.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}

		if(
				(expander != null) &&
				(expander.isRunning() || expander.isPending())
				)
		{
			expander.cancel();
		}

		super.onDestroy();
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS", status.name());

		if(filename != null)
		{
			intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
		}

		if(playlistId != null)
		{
			intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(
						"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");
				// 86400000 ms is 24 hours, the default limit when the caller gives no max age.
				long maxAge = intent.getLongExtra(
						"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L
						);

				if(
						(null == filename) ||
						("".equals(filename))
						)
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					Playlist playlist = loadPlaylist(filename, maxAge);

					// Cancellation is tested before the result, so a playlist read before the
					// cancel took effect is discarded and currentPlaylist keeps its old value.
					if(
							cancelled ||
							((loader != null) && (loader.isCancelled())) ||
							((expander != null) && (expander.isCancelled()))
							)
					{
						// The loading operation has been cancelled
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if(playlist != null)
					{
						// Broadcast intent to pass information about the
						// loaded playlist to any interested activity
						if(playlist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The current playlist is replaced before the broadcast goes out, so
							// receivers calling getCurrentPlaylist get the new one.
							currentPlaylist = playlist;
							broadcastIntent.putExtra(
									"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
							broadcastIntent.putExtra(
									"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}
					}
					else
					{
						// Broadcast an intent to say the load failed
						Intent broadcastIntent = new Intent();
						// The status extra carries the cause recorded by loadPlaylist, such as
						// STALE, NOT_FOUND or ERROR_LOADING.
						broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(
								"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS", status.name());
						broadcastIntent.putExtra(
								"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", filename);
						broadcaster.sendBroadcast(broadcastIntent);
					}
				}
			}
			else if("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);

				final Playlist playlist = currentPlaylist;

				if(playlist != null)
				{
					boolean saveAfterExpanding = false;
					Playlist expandedPlaylist = null;

					String playlistId = playlist.playlistId;

					// A missing extra yields 0, which is passed straight to getStringArray below.
					int filesResId = intent.getIntExtra(
							"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra(
							"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra(
							"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra(
							"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					String filename = intent.getStringExtra(
							"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");
					// Only an empty string skips the flag. A null filename still reads it, and
					// savePlaylist then rejects the null name with ERROR_SAVING.
					if(!"".equals(filename))
					{
						saveAfterExpanding = intent.getBooleanExtra(
								"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					}

					// A cancel that arrived before expansion began ends the request here with
					// CANCELLED_EXPANDING.
					if(cancelled)
					{
						// No expansion is done; the checks below still run
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.playlistId);
						return;
					}
					else
					{
						if(playlist != null)
						{
							Resources resources = this.getResources();
							if(null != resources)
							{
								expander = new Playlist.PlaylistExpander(
										playlist.playlistId,
										playlist.name
										);
								if(expander != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);

									expander.author = playlist.author;
									expander.category = playlist.category;
									expander.description = playlist.description;
									expander.imageUri = playlist.imageUri;

									// The four arrays are passed in the same order they were read;
									// the new playlist copies the source's author, category,
									// description and image.
									expandedPlaylist = expander.expand
											(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					if(
							(expander != null) &&
							(expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if(expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(playlist);

						// Broadcast intent to pass information about the
						// expanded playlist to any interested activity
						if(expandedPlaylist != null)
						{
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist becomes current before the broadcast, and
							// before any save, so a later SAVE request writes the expanded
							// version.
							currentPlaylist = expandedPlaylist;

							broadcastIntent.putExtra
									("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.playlistId);
							broadcaster.sendBroadcast(broadcastIntent);
						}

						// Saving runs on this same worker thread, so its status and broadcast
						// follow the EXPANDED ones.
						if(saveAfterExpanding)
						{
							savePlaylist(expandedPlaylist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves whatever playlist is current at the moment this request is handled.
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				String filename = intent.getStringExtra(
						"com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, filename);
			}
			else if("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// Runs on the main thread, so a CANCEL reaches work already in progress instead of
			// waiting behind it in the queue. It flags the loader and expander, then stops the
			// service.
			if ("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.action.CANCEL".equals(action))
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

				stopSelf();
			}
		}
		// The intent, CANCEL included, is still queued for onHandleIntent, which takes no action
		// for CANCEL.
		return super.onStartCommand(intent, flags, startId);
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return(PlaylistStatus.EXPANDING == loadStatus(contextWrapper));
	}

	/**
	 * Both of these checks read the persisted status, so they work from any component holding a
	 * ContextWrapper.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = loadStatus(contextWrapper);
		return(
				(PlaylistStatus.LOADING == status) ||
				(PlaylistStatus.EXPANDING == status))
				;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = loadStatus(contextWrapper);
		return(
				(PlaylistStatus.SAVING == status) ||
				(PlaylistStatus.EXPANDING == status))
				;
	}
}
