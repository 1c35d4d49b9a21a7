/*
 * An audio player screen that lists one playlist's tracks in a RecyclerView and drives a bound
 * AudioService with start intents for play, pause, stop, previous and next. It follows the
 * service's state through local broadcasts and keeps the seek bar, time labels, title and
 * play/pause buttons in step with it. The playlist is either built straight from resource arrays
 * or, when expandable, loaded or expanded by Audio220212_PlaylistManager, whose results arrive
 * through PlaylistManagerReceiver. Long-pressing a row offers ringtone, notification and alarm
 * sounds, sharing, cache downloads and a track info view. Track info is fetched while progress
 * dialog 3 is shown and is then displayed in dialog 2.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio220212 extends AndromoActivity
		implements
		View.OnClickListener,
		PlaylistAdapter.ItemClickListener,
		PlaylistAdapter.ContextMenuListener
{
	private static boolean loggingEnabled = true;

	/**
	 * Shared helper that isParentReachable queries with the "material" key.
	 */
	private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
	
	/**
	 * Holds the text last reported by StreamInfoListener.onError for codes -3 and -1. isNewHtml
	 * compares a stream's uri against it, and a match makes the track info dialog skip the network
	 * fetch. It is volatile so a write from the fetch callback is visible to the UI thread. It is
	 * saved and restored across recreation.
	 */
	volatile String lastBadHtml;
	
	/**
	 * Last text passed to setTrackTitle, kept even while the title view is missing. Several checks
	 * compare it with the no_track string to decide whether the title should be replaced or
	 * cleared. It survives recreation through the saved state.
	 */
	private String statusText;

	/**
	 * Item whose track info is being fetched. It is set before dialog 3 is shown and cleared when
	 * the info arrives, the fetch fails or the progress dialog is cancelled. It is saved as a
	 * parcelable, so a restored activity knows a fetch was under way.
	 */
	AudioItem pendingItem;
	/**
	 * Running metadata fetch, cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask infoTask;
	/**
	 * Content view of dialog 2, kept so onPrepareDialog can fill it and onSaveInstanceState can
	 * read its scroll position.
	 */
	private View trackInfoView;
	/**
	 * True from the moment dialog 2 is requested until its OK button or cancel clears it.
	 * onPrepareDialog only fills the view while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Scroll offset of the description area, saved while dialog 2 is open and reapplied when the
	 * dialog is prepared again.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings are what onPrepareDialog shows in dialog 2. An empty or null value
	 * hides that section, and all of them are carried through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;

	/**
	 * -1 means not yet read. onCreate fills it once from AppInfo.getDefaultTextId, and it is
	 * passed on to AppInfo.getAppName.
	 */
	int defaultColor = -1;
	private int musicControlsColor;
	/**
	 * Pending sound-setting request. The code is 1 for ringtone, 2 for notification and 3 for
	 * alarm, and the "type" field actually holds the playlist index of the chosen track. Both are
	 * -1 when nothing is pending, and every exit path of the permission flows resets them.
	 */
	private int permissionRequestCode = -1;
	private int permissionRequestType = -1;

	private Playlist playlist;
	
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index from the launching intent's "AutoPlayTrack" extra, with -1 for none. It is
	 * consumed once, by refreshPlaylistAdapter or onServiceConnected, whichever first sees both a
	 * playlist and a bound service.
	 */
	private int autoPlayTrack = -1;

	private PlayerType playerType = PlayerType.STREAM;

	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	private AudioCacheService cacheService;
	/**
	 * Set when the cache service connection is made and cleared when it is lost.
	 */
	private boolean cacheBound;
	private AudioCacheListener cacheHandle;

	private LocalBroadcastManager localBroadcastManager;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	private Toast toast = null;

	/**
	 * ARGB colours with alpha 0xDF, used until applyColorTheme replaces them with the toolbar
	 * theme's text colours.
	 */
	private int controlColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	
	/**
	 * serviceBound becomes true only in onServiceConnected, while bindRequested is true as soon as
	 * bindService has been called. Together they stop onStart and playTrack from binding twice and
	 * tell onStop whether to unbind.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;

	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean showShareAction = true;
	
	/**
	 * Whether the playlist comes from the manager service rather than straight from resources; it
	 * also gates reloading in onRestart and saving in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Keeps the refresh menu item; when false, onCreateOptionsMenu removes it.
	 */
	private boolean needRefresh;
	/**
	 * Set when a spinner was asked for before the refresh menu item existed, so
	 * onCreateOptionsMenu can start it once the menu is built.
	 */
	private boolean progressPending;
	/**
	 * True only on a fresh launch that did not come from a notification. It asks for track 0 to
	 * start once the playlist and service are both available.
	 */
	private boolean autoPlayPending;
	
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
	 */
	private boolean configChanging;
	
	private MenuItem refreshItem;

	private int displayRotation = -1;

	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	private ImageButton playButton;
	private ImageButton pauseButton;

	// blinker is for the current time indicator, so it blinks when the music is paused
	private boolean blinkVisible = false;
	/**
	 * Each tick toggles the current-time label between visible and invisible. startBlink starts it
	 * on pause, and stopBlink stops it and forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Created while the activity is constructed on the main thread, so the Runnables posted to it
	 * update the UI there.
	 */
	private final Handler handler = new Handler();
	/**
	 * Polls the service once a second while it is playing and copies the position into the seek
	 * bar and time label. A position of -1 shows "0:00". It stops rescheduling itself once
	 * playback is no longer playing, and refreshPlaybackUi restarts it.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null && seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					// update the seek progress again in a second
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Row tap from PlaylistAdapter. A negative index, for example from a row no longer bound to a
	 * position, is ignored.
	 */
	@Override
	public void onItemClick(int index)
	{
		if (index < 0)
		{
			return;
		}

		playTrack(index);

		// Both analytics helpers only build strings; their results are not used here.
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Menu item ids carry the playlist position and group ids carry the action, which
	 * onContextItemSelected decodes: 6 is track info, 1 ringtone, 2 notification sound, 3 alarm
	 * and 4 share. Nothing is added for an invalid position, and track info is offered only when
	 * the row has an item.
	 */
	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int menuPosition)
	{
		if ((playlist != null) && playlist.isValidIndex(menuPosition))
		{
			AudioItem item = playlist.getItem(menuPosition);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(6, menuPosition, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// The ringtone entry is offered only on devices that report a phone type, or when no
			// telephony manager is available.
			if (ringtoneEnabled && hasPhoneService())
			{
				menu.add(1, menuPosition, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled)
			{
				menu.add(2, menuPosition, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled)
			{
				menu.add(3, menuPosition, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled)
			{
				menu.add(4, menuPosition, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio220212_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}	

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return (getResources().getStringArray(R.array.activity_000_classes));
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Asks the shared helper whether the parent screen can be reached from this one.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request 50 is the write-settings screen opened by requestWriteSettingsPermission. If access
	 * was granted and a sound request is still stored, that request continues. Otherwise the
	 * stored request is dropped.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == 50)
		{
			// returned from write-settings permission dialog
			if (canWriteSettings())
			{
				if ((permissionRequestCode != -1) && (permissionRequestType != -1))
				{
					setSoundWithPermission(permissionRequestCode, permissionRequestType);
				}
			}
			else
			{
				permissionRequestCode = -1;
				permissionRequestType = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the music control buttons. Play hands this playlist to the service and starts it at
	 * the playlist's current index. Previous and next go to the service only while this playlist
	 * is the one playing; otherwise they just move the local cursor and redraw the list. The
	 * shuffle and repeat indicators step through their modes and confirm the change with a toast.
	 */
	@Override
	public void onClick(View v)
	{
		if (v != null)
		{
			int id = v.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// The playlist is pushed to the service before the PLAY intent is sent, so the
					// index extra refers to this list's tracks.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;

					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// With no playlist the service is asked for track 0.
					int playlistPosition = 0;
					if (playlist != null)
					{
						playlistPosition = playlist.getCurrentIndex();
					}
					intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", playlistPosition);
					intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

					startService(intent);

					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between exactly two modes; anything other than SEQUENTIAL counts
				// as on and switches back to SEQUENTIAL.
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
				// toast naming the new mode.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * Decodes the group id set by onCreateItemContextMenu, or by the adapter's menu for groups 11
	 * to 19. Groups 1 to 3 set a system sound, checking write-settings access first. 4 shares the
	 * row's text. 11 to 13 start or cancel cache downloads, 14 and 15 play, 16 and 17 pause or
	 * stop the current track, 18 rewinds it and 19 deletes its cache. 6 fetches track info. For
	 * example, choosing notification sound on row 5 arrives as group 2 with item id 5.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// Menu item ids are the playlist position of the long-pressed row (see
		// onCreateItemContextMenu), so itemIndex is a track index, and -1 means no row.
		final int itemIndex = menuItem.getItemId();
		if (itemIndex != -1)
		{
			int groupId = menuItem.getGroupId();
			if (groupId != 6)
			{
				Intent shareIntent = null;

				// The `groups` label lets the inner switch's `break groups` leave both switches
				// and reach the final `return true`. A plain `break` in the inner switch falls
				// through to the analytics calls instead.
				groups:
				switch (groupId)
				{
				case 1:
					if (ringtoneEnabled)
					{
						// On versions before Android 6 canWriteSettings is always true, so the
						// sound request goes straight to the storage permission check.
						if (canWriteSettings())
						{
							setSoundWithPermission(1, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(1, itemIndex);
						}
						return true;
					}
					// A disabled feature still ends up returning true, so the menu event is
					// treated as handled.
					break;
				case 2:
					if (notificationEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(2, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(2, itemIndex);
						}
						return true;
					}
					break;
				case 3:
					if (alarmEnabled)
					{
						if (canWriteSettings())
						{
							setSoundWithPermission(3, itemIndex);
						}
						else
						{
							requestWriteSettingsPermission(3, itemIndex);
						}
						return true;
					}
					break;
				case 4:
					if (shareEnabled)
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null)
							{
								String trackText = buildNowPlayingText(item);
								// buildNowPlayingText gives exactly listening_to("") when the item
								// has neither a title nor a uri. In that case the app name is
								// shared instead.
								if (trackText.equals(getString(R.string.listening_to, "")))
								{
									trackText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackText);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null)
						{
							startActivity(shareIntent);
							return true;
						}
					}
					break;
				default:
					switch (groupId)
					{
					// Group 11 downloads the track and then plays it. The PLAY intent, carrying
					// the index, playlist id, manager prefix, optional title and a PendingIntent
					// to reload the saved playlist, is wrapped in a PendingIntent that the cache
					// service fires once the download is done. Live streams and items that cannot
					// be downloaded are skipped.
					case 11:
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null && item.isDownloadable() && !item.source.isLiveStream())
							{
								// Each PendingIntent gets its own request code from IdGenerator,
								// so Android does not treat the play and load intents as one and
								// the same PendingIntent.
								int pendingIntentId = IdGenerator.nextId();
								Playlist originalPlaylist = playlist;
								String alternateTitle = item.title;

								Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.PLAY", null, this, AudioService.class);
								playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", itemIndex);
								playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
								if (originalPlaylist != null)
								{
									playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_ID", originalPlaylist.playlistId);
								}
								playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_MANAGER_PREFIX", Audio220212_PlaylistManager.getPrefix());
								if (alternateTitle != null && !alternateTitle.isEmpty())
								{
									playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TITLE", alternateTitle);
								}

								// package the load playlist intent
								Intent loadIntent = Audio220212_PlaylistManager.createLoadIntent(this, "Audio220212_playlist.json");
								PendingIntent loadPI = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
								playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_LOAD_INTENT", loadPI);

								// pendingIntent will start the AudioService
								PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, playIntent, 0);
								if (pendingIntent != null)
								{
									// A bound cache service is called directly. Otherwise the same
									// download is requested by starting the service with a
									// DOWNLOAD intent that carries the autoplay PendingIntent.
									if (cacheService != null)
									{
										cacheService.download(item.uri, false, true, pendingIntent);
									}
									else
									{
										// cache service not bound, start it with an intent
										Intent cacheIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
										cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", item.uri);

										// signal that we need to play this track right after download
										cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", true);
										cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT", pendingIntent);

										startService(cacheIntent);
									}
									break;
								}

								// Reached only when PendingIntent.getService returned null; the
								// user is told the audio service could not be started.
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
						break groups;
					// Group 12 downloads for offline use without playing afterwards, so the intent
					// fallback sets AUTOPLAY to false.
					case 12:
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null && item.isDownloadable() && !item.source.isLiveStream())
							{
								if (cacheService != null)
								{
									cacheService.downloadFile(item.uri);
									return true;
								}

								// cache service not bound, start it with an intent
								Intent cacheIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", item.uri);
								cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);

								startService(cacheIntent);
								return true;
							}
						}
						break groups;
					// Cancelling a download needs a bound cache service; with none bound the event
					// is still consumed.
					case 13:
						if (playlist != null && cacheService != null)
						{
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null)
							{
								cacheService.cancelDownload(item.uri);
								return true;
							}
						}
						break groups;
					// Groups 14 and 15 both just play the row's track.
					case 14:
					case 15:
						playTrack(itemIndex);
						break;
					// Pause and stop act only when the row is the current track of the playlist
					// the service is playing. startIndex is reset and autostart turned off first.
					case 16:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							// this is the same playlist as the playing one and it's the current song
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							// pause playing
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break groups;
					case 17:
						if (audioService != null && playlist != null
								&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
						{
							// this is the same playlist as the playing one and it's the current song
							audioService.startIndex = 0;
							audioService.setAutoStart(false);

							// stop playing
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
							return true;
						}
						break groups;
					// Group 18 rewinds the track. If it is the one playing, the service seeks to
					// 0, and in every case the cache service's stored progress for the uri is set
					// to 0 when that service is bound. The list is redrawn only if something was
					// reset.
					case 18:
						if (audioService != null && playlist != null)
						{
							boolean removed = false;
							if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
							{
								// this is the same playlist as the playing one and it's the current song
								audioService.startIndex = 0;
								audioService.setAutoStart(false);
								audioService.seekTo(0);

								if (cacheService != null)
								{
									cacheService.setProgress(playlist.getUriAt(itemIndex), 0);
								}
								removed = true;
							}
							else if (cacheService != null)
							{
								cacheService.setProgress(playlist.getUriAt(itemIndex), 0);
								removed = true;
							}

							if (removed)
							{
								RecyclerView.Adapter adapter = playlistView.getAdapter();
								if (adapter != null)
								{
									adapter.notifyDataSetChanged();
									return true;
								}
							}
						}
						break groups;
					// Group 19 deletes the track's cached file, directly when the cache service is
					// bound, otherwise through a DELETE intent.
					case 19:
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(itemIndex);
							if (item != null)
							{
								if (cacheService != null)
								{
									// remove this item
									cacheService.deleteCache(item.uri);
									return true;
								}

								// cache service not bound, start it with an intent
								Intent cacheIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", item.uri);

								startService(cacheIntent);
								return true;
							}
						}
						break groups;
					// Group ids this class does not know are passed on to the base class.
					default:
						return super.onContextItemSelected(menuItem);
					}

					analyticsEventName();
					getActivityTitleForAnalytics();
					return true;
				}
			}
			else if (playlist != null)
			{
				// Group 6 stores the item and shows progress dialog 3; onPrepareDialog for id 3
				// then starts the actual metadata fetch.
				AudioItem item = playlist.getItem(itemIndex);
				if (item != null)
				{
					item.source.isLiveStream();
					pendingItem = item;

					this.showDialog(3);	// 3 -> TrackInfo dialog
				}
			}
			return true;
		}
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Sets up the screen. It inflates the music controls, wires the buttons and prepares the list.
	 * It then restores track info and status from the saved state and reads the autoplay extras.
	 * Finally it obtains the playlist, either from the manager service or straight from resource
	 * arrays.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio220212_activity_title);

		// The controls come from a ViewStub. NO_ID keeps the inflated layout's own id, so
		// onToolbarSwatchReady can find it as R.id.music_controls.
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{			
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null)
			{
				// inflation failed, hide the stub
				stub.setVisibility(View.GONE);
			}
		}

		// The buttons may already have been looked up by updatePlayPauseButtons, so they are only
		// searched for when still null.
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prev = findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setOnClickListener(this);
		}

		ImageButton next = findViewById(R.id.next);
		if (next != null)
		{
			next.setOnClickListener(this);
		}
		
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setOnClickListener(this);
		}

		ImageButton repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setOnClickListener(this);
		}

		playlistView = findViewById(R.id.recycler);
	    playlistView.setHasFixedSize(true);
	    layoutManager = new LinearLayoutManager(this);
	    playlistView.setLayoutManager(layoutManager);

	    // Read once and left alone on later onCreate calls of the same instance.
	    if (defaultColor == -1)
		{
			defaultColor = AppInfo.getDefaultTextId(this);
		}

		boolean alreadyShowingTrackInfo = false;
		if (savedInstanceState != null)
		{
			// Restore everything onSaveInstanceState wrote. A restored pendingItem means a track
			// info fetch was in progress when the activity was torn down.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");

			pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingItem != null)
			{
				alreadyShowingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// Putting the saved status text back on the title view makes the track name reappear
			// at once after rotation.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		boolean startPlaying = false;
		Intent intent = getIntent();
		if (intent != null)
		{
			// The autoplay index comes from the launching intent. A launch from a notification
			// suppresses the automatic start of track 0.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			startPlaying = intent.getBooleanExtra("fromNotification", false);
		}

		// if we're not being restored, and we're not being brought up from a notification, then autoplay
		autoPlayPending = (savedInstanceState == null) && !startPlaying;

		// When the manager service is not loading or expanding, the playlist is obtained now. If
		// it is busy, its result will arrive through PlaylistManagerReceiver.
		if (!Audio220212_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio220212_track_types, R.array.Audio220212_track_files);

			if (playlistExpandable)
			{
				needRefresh = true;
				
				// 86400000 ms is 24 × 60 × 60 × 1000, one day. When a track info dialog was
				// showing or being fetched, 0 is passed instead.
				long maxLoadAge = 86400000;	// max playlist age in milliseconds (one day)
				if (showingTrackInfo || alreadyShowingTrackInfo)
				{
					maxLoadAge = 0;
				}

				loadPlaylist(maxLoadAge);
			}
			else
			{
				// Playlists that cannot be expanded are built synchronously from the files,
				// titles, descriptions and types arrays, using the current shuffle and repeat
				// modes, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.storageKey = "Audio220212/playlist_693459_417767_220212";
				Playlist.PlaylistExpander tracks = expander.loadFromResources(this, R.array.Audio220212_track_files, R.array.Audio220212_track_titles, R.array.Audio220212_track_descriptions, R.array.Audio220212_track_types);
				tracks.origin = Playlist.PlaylistOrigin.AUTOMATIC;
				tracks.shuffleMode = getShuffleMode();
				tracks.repeatMode = getRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();

				refreshPlaylistAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, expandability is worked out here because
			// there is no saved flag; needRefresh follows it so the refresh item appears.
			if (savedInstanceState == null)
			{
				needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Audio220212_track_types, R.array.Audio220212_track_files);
			}
			if (Audio220212_PlaylistManager.isExpanding(this))
			{
				showRefreshSpinner();
			}
		}

		// Lets the hardware volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// set up ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		
		// The rotation is recorded at creation.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyColorTheme to take colours from the toolbar theme until a palette swatch is
		// delivered.
		applyColorTheme(-1);
	}

	/**
	 * Id 2 is the track info dialog. Its view is kept in trackInfoView and filled on every showing
	 * by onPrepareDialog. Id 3 is the indeterminate progress dialog shown while info is fetched;
	 * cancelling it cancels the fetch and removes the dialog, so the next showDialog(3) builds a
	 * new one.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		switch (id)
		{
		case 2:	// 2 -> show track info, which is filled in by onPrepareDialog
			LayoutInflater factory = LayoutInflater.from(this);
			trackInfoView = factory.inflate(R.layout.audio_track_info, null);
			
			return new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int whichButton)
						{
							showingTrackInfo = false;
						}
					})
				.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							showingTrackInfo = false;
						}
					})
				.create();

		case 3:	// 3 -> get track info
			ProgressDialog progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					if (infoTask != null)
					{
						infoTask.cancel(true);
						infoTask = null;
						
						pendingItem = null;

						// Cleanup and removal happen only while a task exists. A cancel after the
						// task has finished leaves the dialog for the finishing callback to
						// remove.
						Audio220212.this.removeDialog(3);	// 3 -> TrackInfo dialog
					}
				}
			});
			return progressDialog;
		}
		return super.onCreateDialog(id);
	}

	/**
	 * The share item is promoted to an always-visible action with its icon, or removed when
	 * sharing is off. The refresh item stays only when needRefresh is set, and a spinner requested
	 * before the menu existed is started now.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (showShareAction)
		{
			MenuItem item = menu.findItem(R.id.share);
			if (item != null)
			{
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null)
				{
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefresh)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showRefreshSpinner();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Hands the inflater and menu to the base class's three-argument overload.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		// set up ads
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels a running info fetch and drops the service reference. It also stops the blinker so
	 * its Runnable no longer touches this activity's views.
	 */
	@Override
	protected void onDestroy()
	{	
		if (infoTask != null)
		{
			infoTask.cancel(true);
			infoTask = null;
		}

		pendingItem = null;

		audioService = null;

		if (blinker != null)
		{
			blinker.stop();
		}

		super.onDestroy();
	}

	/**
	 * Handles the toolbar menu. The shuffle items set handled to false, so the base class also
	 * sees them after the mode is changed. For any unhandled item, the result is what the base
	 * class returns.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem)
	{		
		final int itemIndex = menuItem.getItemId();
		boolean handled = false;

		switch (itemIndex)
		{
		// The list position is saved before expanding, so refreshPlaylistAdapter can scroll back
		// to it when the new list arrives.
		case R.id.refresh:
			savePlaybackPosition();

			expandPlaylist();

			analyticsEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		case R.id.stop:
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

				startService(intent);
			}
			handled = true;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		// Builds the share text from the service's now-playing text plus the track's uri when it
		// may be shared. For example "Song" and a stream uri give listening_to("Song") followed by
		// a space and the uri. With nothing playing it uses this playlist's current item, and with
		// no text at all it uses the app name.
		case R.id.share:
		{
			// share the track information
			String trackText = "";
			if (audioService != null && audioService.hasCurrentTrack())
			{
				String nowPlaying = audioService.getNowPlayingText();
				if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
				{
					trackText = getString(R.string.listening_to, nowPlaying);
				}

				AudioItem item = audioService.getCurrentItem();
				if (item != null && item.hasShareableUri())
				{
					if (trackText.length() > 0)
					{
						trackText = trackText + " ";
					}
					
					trackText = trackText + item.uri;
				}
			}
			else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				trackText = buildNowPlayingText(playlist.getCurrentItem());
			}
			if (trackText.length() == 0)
			{
				trackText = getString(R.string.listening_to, AppInfo.getAppName(this, defaultColor));
			}
			Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, trackText);
			startActivity(intent);

			handled = true;
			break;
		}
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		}
		if (!handled)
		{
			if (!super.onOptionsItemSelected(menuItem))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Stores the list scroll position and the playback state before the activity can be stopped.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

		savePlaybackPosition();
		
		configChanging = false;
	}

	/**
	 * For id 2, copies the trackInfo fields into the dialog's view and hides the heading, rule and
	 * text of each empty section. For id 3, starts the fetch that suits the pending item: stream
	 * metadata for live streams, embedded tags for bundled assets and a download for other uris.
	 * Each path ends by showing dialog 2 or an error toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		if (id == 2)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView tiTitle = trackInfoView.findViewById(R.id.title_text);
				if (tiTitle != null)
				{
					// A missing title is the only field replaced by placeholder text rather than
					// hidden.
					String str = trackInfoTitle;
					if (str == null || str.length() <= 0)
					{
						str = getString(R.string.track_has_no_title);
					}
					tiTitle.setText(str);
				}

				View tiArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View tiArtistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView tiArtist = trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (tiArtistHeading != null)
					{
						tiArtistHeading.setVisibility(View.VISIBLE);
					}
					if (tiArtistLine != null)
					{
						tiArtistLine.setVisibility(View.VISIBLE);
					}
					if (tiArtist != null)
					{
						tiArtist.setText(trackInfoArtist);
						tiArtist.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tiArtistHeading != null)
					{
						tiArtistHeading.setVisibility(View.GONE);
					}
					if (tiArtistLine != null)
					{
						tiArtistLine.setVisibility(View.GONE);
					}
					if (tiArtist != null)
					{
						tiArtist.setVisibility(View.GONE);
					}
				}

				View tiAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
				View tiAlbumLine = trackInfoView.findViewById(R.id.album_line);
				TextView tiAlbum = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (tiAlbumHeading != null)
					{
						tiAlbumHeading.setVisibility(View.VISIBLE);
					}
					if (tiAlbumLine != null)
					{
						tiAlbumLine.setVisibility(View.VISIBLE);
					}
					if (tiAlbum != null)
					{
						tiAlbum.setText(trackInfoAlbum);
						tiAlbum.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tiAlbumHeading != null)
					{
						tiAlbumHeading.setVisibility(View.GONE);
					}
					if (tiAlbumLine != null)
					{
						tiAlbumLine.setVisibility(View.GONE);
					}
					if (tiAlbum != null)
					{
						tiAlbum.setVisibility(View.GONE);
					}
				}

				View tiYearHeading = trackInfoView.findViewById(R.id.year_heading);
				View tiYearLine = trackInfoView.findViewById(R.id.year_line);
				TextView tiYear = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (tiYearHeading != null)
					{
						tiYearHeading.setVisibility(View.VISIBLE);
					}
					if (tiYearLine != null)
					{
						tiYearLine.setVisibility(View.VISIBLE);
					}
					if (tiYear != null)
					{
						tiYear.setText(trackInfoYear);
						tiYear.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tiYearHeading != null)
					{
						tiYearHeading.setVisibility(View.GONE);
					}
					if (tiYearLine != null)
					{
						tiYearLine.setVisibility(View.GONE);
					}
					if (tiYear != null)
					{
						tiYear.setVisibility(View.GONE);
					}
				}

				View tiShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View tiShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView tiShoutcast = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (tiShoutcastHeading != null)
					{
						tiShoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (tiShoutcastLine != null)
					{
						tiShoutcastLine.setVisibility(View.VISIBLE);
					}
					if (tiShoutcast != null)
					{
						tiShoutcast.setText(trackInfoShoutcast);
						tiShoutcast.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (tiShoutcastHeading != null)
					{
						tiShoutcastHeading.setVisibility(View.GONE);
					}
					if (tiShoutcastLine != null)
					{
						tiShoutcastLine.setVisibility(View.GONE);
					}
					if (tiShoutcast != null)
					{
						tiShoutcast.setVisibility(View.GONE);
					}
				}

				View tiDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View tiDescriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView tiDescription = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (tiDescriptionHeading != null)
					{
						tiDescriptionHeading.setVisibility(View.VISIBLE);
					}
					if (tiDescriptionLine != null)
					{
						tiDescriptionLine.setVisibility(View.VISIBLE);
					}
					if (tiDescription != null)
					{
						tiDescription.setText(trackInfoDescription);
						tiDescription.setVisibility(View.VISIBLE);
						
						// The scroll is posted because the new description has not been laid out
						// yet; scrolling at once would be clamped to the old content height.
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0,  trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (tiDescriptionHeading != null)
					{
						tiDescriptionHeading.setVisibility(View.GONE);
					}
					if (tiDescriptionLine != null)
					{
						tiDescriptionLine.setVisibility(View.GONE);
					}
					if (tiDescription != null)
					{
						tiDescription.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingItem;
			if (item != null)
			{
				// A live stream whose uri matches lastBadHtml is not fetched again. The dialog
				// opens with the item's own title and description and no station details.
				if (item.source.isLiveStream())
				{
					// see if we need to load the track info
					if (isNewHtml(item.uri))
					{
						pendingItem = item;
						MetadataFetchTask task = new MetadataFetchTask(new StreamInfoListener(this, item));
						infoTask = task;
						task.execute(new String[] { item.uri });
						return;
					}
					showTrackInfo(item, TrackInfo.empty());
					return;
				}

				// non-stream track
				pendingItem = item;

				MetadataCallback listener = new TagsCallback(this, item);

				if (item.isAsset())
				{
					AssetMetadataTask task = new AssetMetadataTask(listener);
					infoTask = task;
					try
					{
						String file = item.uri;
						// Assets are looked up under the playlist's folder when it has one. For
						// example folder "music" and uri "song.mp3" open "music/song.mp3".
						String subdir = (playlist != null) ? playlist.folder : null;
						String assetPath = (subdir != null && !"".equals(subdir)) ? subdir + "/" + file : file;
						
						// openFd throws IOException for a missing asset or one stored compressed.
						// The catch shows the item's own title and description.
						task.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						infoTask = null;
						pendingItem = null;
						// The fallback is posted rather than run inline, so dialog 3 is removed
						// only after this prepare call has finished showing it.
						if (handler != null)
						{
							handler.post(new TitleOnlyRunnable(this, item));
						}
						return;
					}
				}

				HttpMetadataTask task = new HttpMetadataTask(listener);
				infoTask = task;
				task.execute(new String[] { item.uri });
				return;
			}

			// With no pending item there is nothing to fetch, so the progress dialog is removed
			// with a toast.
			if (handler != null)
			{
				handler.post(new InfoErrorRunnable(this));
			}
		}
	}
	
	/**
	 * Checks the shuffle and repeat submenu entries that match the stored modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
		if (shuffle != null)
		{
			SubMenu shuffleSub = shuffle.getSubMenu();
			if (shuffleSub != null)
			{
				MenuItem shuffleItem = shuffleSub.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (shuffleItem != null)
				{
					shuffleItem.setChecked(true);
				}
			}
		}

		MenuItem repeat = menu.findItem(R.id.repeat_mode);
		if (repeat != null)
		{
			SubMenu repeatSub = repeat.getSubMenu();
			if (repeatSub != null)
			{
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int selectedMode = R.id.repeat_mode_off;
				switch (repeatMode)
				{
				case ONE_TRACK:
					selectedMode = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					selectedMode = R.id.repeat_mode_all;
					break;
				default:
					break;
				}
				MenuItem repeatItem = repeatSub.findItem(selectedMode);
				if (repeatItem != null)
				{
					repeatItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ones setSoundWithPermission passes when asking for storage
	 * access. A grant continues with the stored track index, a refusal does nothing, and the
	 * stored request is cleared in every case.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case 1: // external storage usage, for setting ringtone
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// we were granted permission, set the sound for the stored track
					startSetRingtoneService(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // external storage usage, for setting notification sound
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// we were granted permission, set the sound for the stored track
					startSetRingtoneService(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // external storage usage, for setting alarm sound
				if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
				{
					// we were granted permission, set the sound for the stored track
					startSetRingtoneService(permissionRequestType, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		permissionRequestCode = -1;
		permissionRequestType = -1;
	}

	/**
	 * Returning to an expandable playlist refreshes it according to the manager's last status. An
	 * EXPANDED list is expanded again, and a SAVED one is reloaded if it is under a day old.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdManager.onActivityRestart();

			PlaylistStatus status = Audio220212_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				long maxLoadAge = 86400000;	// max playlist age in milliseconds (one day)
				loadPlaylist(maxLoadAge);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState)
	{
		super.onRestoreInstanceState(inState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Marks that the activity is being recreated for a configuration change; onPause clears the
	 * flag.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;

		return (super.onRetainCustomNonConfigurationInstance());
	}

	/**
	 * Writes the state onCreate reads back. The description scroll position is captured only while
	 * dialog 2 is open; otherwise the last known value is kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// save state
		super.onSaveInstanceState(outState);

		if (pendingItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && (trackInfoView != null))
		{
			// get the scroll position of the track description scroll view, then save
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type, binds to AudioService once per start and registers the three local
	 * receivers if they are not already registered. It then redraws the controls from whatever is
	 * known about the service so far.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			// start the local audio player
			Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null)
		{
			IntentFilter audioIntentFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED");
			audioIntentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioIntentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED");
			audioIntentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED");
			audioIntentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR");
			audioIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioReceiver, audioIntentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter ringtoneIntentFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET");
			ringtoneIntentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR");
			ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter playlistIntentFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistIntentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistIntentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistIntentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistIntentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.broadcast.ERROR");
			playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, playlistIntentFilter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop()
	{
		super.onStop();

		// The playlist is saved only if the manager is not already saving or expanding, so this
		// save does not overlap one in progress.
		if (playlistExpandable && !Audio220212_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylist();
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// bindRequested covers a bind whose connection has not been made yet, so that bind is also
		// undone.
		if (serviceBound || bindRequested)
		{
			this.unbindService(audioConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Clears the cached title view and seek bar so the next start looks them up again.
		titleView = null;
		seekBar = null;

		hideRefreshSpinner();
	}

	/**
	 * A real swatch colour (not -1) repaints the controls bar, and the matching text colour is
	 * used for the buttons and labels.
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleTextColor)
	{
		if (swatchRgb != -1)
		{
			musicControlsColor = swatchRgb;

			LinearLayout layout = findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(musicControlsColor);
			}
		}

		applyColorTheme(swatchTitleTextColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Receives service broadcasts, which are ignored unless this screen's playlist is the one the
	 * service holds. STATE_CHANGED switches buttons, blinking and the seek bar by playback state.
	 * POSITION_CHANGED moves the seek bar, NOW_PLAYING_TEXT_CHANGED updates the title and ERROR
	 * shows the message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED".equals(action))
			{
				String stateText = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.STATE");
				intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
				// The state arrives as the enum's name and is turned back into the enum here.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
				switch (state)
				{
				case Playing:
					{
						refreshPlaybackUi();
						
						updatePlayPauseButtons(true);

						stopBlink();
					}
					break;

				case Paused:
					updatePlayPauseButtons(false);

					startBlink();
					break;

				// Preparing shows the pause button straight away and resets the position to 0,
				// because the new track has no progress yet.
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}

					updatePlayPauseButtons(true);
					
					stopBlink();
					
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTimeText("0:00");
					break;

				case Stopped:
					resetSeekBar();

					updatePlayPauseButtons(false);
					
					stopBlink();

					// On stop, a real track title is blanked, while the no_track placeholder is
					// left in place.
					if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;

				default:
					break;
				}
				
				// The list is redrawn after every state change so the rows can show the new state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int pos = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.SEEK_POSITION", 0);
					
					seekBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos));
				}
			}
			else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String trackName = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.NOW_PLAYING_TEXT");
				// An empty text becomes the no_track placeholder. A non-empty text that arrives
				// while the service is stopped and a real title is shown is blanked instead,
				// matching the Stopped case.
				if (trackName == null || trackName.length() == 0)
				{
					trackName = getString(R.string.no_track);
				}
				else
				{
					if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
					{
						if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
						{
							trackName = "";
						}
					}
				}
				
				setTrackTitle(trackName);
			}
			else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR".equals(action))
			{
				String errorText = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");
				if (errorText != null)
				{
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Receives the manager service's results. LOADED and EXPANDED adopt the manager's playlist
	 * with the current modes, keep the playing track's position and rebind the list. NOT_LOADED
	 * starts an expansion instead, and an ERROR while expanding hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// inSync is worked out against the old playlist before it is replaced. It is true
				// when the service holds no playlist or the same one, and then the new list is
				// handed to the service.
				boolean inSync = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					inSync = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio220212_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;

					// The shuffle and repeat modes come from the stored preferences, not from the
					// loaded file.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					maintainPlaylistProgress(playlist);

					refreshPlaylistAdapter();
					
					updateModeIcons();
					// The freshly loaded list is saved again at once.
					savePlaylist();

					if (inSync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					// After a load the controls are redrawn, and a paused service makes the time
					// label blink again.
					refreshPlaybackUi();

					if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
					{
						startBlink();
					}
				}
			}
			else if ("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean inSync = true;
				if (audioService == null || (audioService.getPlaylist() != null
						&& !audioService.getPlaylist().isSamePlaylist(playlist)))
				{
					inSync = false;
				}

				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedList = Audio220212_PlaylistManager.getLoadedPlaylist();
				if (loadedList != null)
				{
					playlist = loadedList;

					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					maintainPlaylistProgress(playlist);

					refreshPlaylistAdapter();

					updateModeIcons();

					if (inSync)
					{
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The spinner is hidden even when no list was produced.
				hideRefreshSpinner();
			}
			else if ("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// no saved playlist could be loaded, so expand it
				expandPlaylist();
			}
			else if ("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
				
			}
			else if ("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusText = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");
				if (statusText != null)
				{
					// The status arrives as an enum name. Only an expansion error has a visible
					// effect, because only expansion shows the spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusText);
					switch (status)
					{
					case ERROR_SAVING:
						break;
					case ERROR_LOADING:
						break;
					case ERROR_EXPANDING:
						hideRefreshSpinner();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET".equals(action))
			{

			}
			else if ("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR".equals(action))
			{

			}
		}
	}

	/**
	 * Callback for the live stream metadata fetch. Success shows the station details for the item,
	 * while failures with code -3 or -1 record the returned text in lastBadHtml so isNewHtml
	 * blocks a refetch of that uri.
	 */
	static final class StreamInfoListener implements MetadataFetchTask.TrackInfoListener {
		final Audio220212 owner;
		final AudioItem item;

		StreamInfoListener(Audio220212 paramAudio220212, AudioItem paramAudioItem) {
			this.owner = paramAudio220212;
			this.item = paramAudioItem;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			this.owner.showTrackInfo(this.item, trackInfo);
		}

		@Override
		public final void onError(String html, int code) {
			// Only codes -3 and -1 record the html. -3 falls through to the -1 case, and all other
			// values are ignored.
			switch (code) {
				case -3:
				case -1:
					this.owner.lastBadHtml = html;
			}
		}
	}

	/**
	 * Callback for tag reading of assets and downloads. It swaps progress dialog 3 for dialog 2,
	 * taking the title and description from the playlist item and the artist, album and year from
	 * the tags. With no tags those three are set to "", which hides their sections.
	 */
	static final class TagsCallback implements MetadataCallback {
		final Audio220212 owner;
		final AudioItem item;

		TagsCallback(Audio220212 paramAudio220212, AudioItem paramAudioItem) {
			this.owner = paramAudio220212;
			this.item = paramAudioItem;
		}

		@Override
		public final void onMetadata(TrackMetadata metadata) {
			this.owner.removeDialog(3);
			this.owner.infoTask = null;

			this.owner.trackInfoTitle = this.item.title;
			if (metadata != null) {
				this.owner.trackInfoArtist = metadata.artist;
				this.owner.trackInfoAlbum = metadata.album;
				this.owner.trackInfoYear = metadata.year;
			} else {
				this.owner.trackInfoArtist = "";
				this.owner.trackInfoAlbum = "";
				this.owner.trackInfoYear = "";
			}
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.trackInfoScrollY = 0;

			this.owner.showingTrackInfo = true;
			this.owner.pendingItem = null;
			this.owner.showDialog(2);
		}
	}

	/**
	 * Fallback when an asset cannot be opened: it removes dialog 3 and shows dialog 2 with only
	 * the item's own title and description.
	 */
	static final class TitleOnlyRunnable implements Runnable {
		final Audio220212 owner;
		final AudioItem item;

		TitleOnlyRunnable(Audio220212 paramAudio220212, AudioItem paramAudioItem) {
			this.owner = paramAudio220212;
			this.item = paramAudioItem;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(3);
			this.owner.infoTask = null;
			this.owner.pendingItem = null;

			this.owner.trackInfoTitle = this.item.title;
			this.owner.trackInfoArtist = "";
			this.owner.trackInfoAlbum = "";
			this.owner.trackInfoYear = "";
			this.owner.trackInfoShoutcast = "";
			this.owner.trackInfoDescription = this.item.description;
			this.owner.trackInfoScrollY = 0;

			this.owner.showingTrackInfo = true;
			this.owner.showDialog(2);
		}
	}

	/**
	 * Shown when dialog 3 has no pending item: it removes the progress dialog and reports by toast
	 * that no info could be fetched.
	 */
	static final class InfoErrorRunnable implements Runnable {
		final Audio220212 owner;

		InfoErrorRunnable(Audio220212 paramAudio220212) {
			this.owner = paramAudio220212;
		}

		@Override
		public final void run() {
			this.owner.removeDialog(3);
			Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Clears the task and pending item at once. The dialog swap is posted to the main thread,
	 * because this can be called from the fetch callback.
	 */
	void showTrackInfo(final AudioItem item, final TrackInfo info)
	{
		this.infoTask = null;
		this.pendingItem = null;

		if (handler != null)
		{
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Audio220212.this.removeDialog(3);

					fillTrackInfo(item, info);

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					showDialog(2);	// 2 -> TrackInfo dialog

					// The result of this check is not used.
					isNewHtml(item.uri);
				}
			});
		}
	}

	/**
	 * With real info, the title becomes the item title, a blank line and the stream's song title,
	 * for example "Radio" and "Song" give "Radio", an empty line, then "Song". The station text
	 * lists the online status, current and unique listeners, peak, maximum and bitrate, one per
	 * line. TrackInfo.empty() is recognised by reference and gives only the item title and no
	 * station text.
	 */
	private void fillTrackInfo(AudioItem item, TrackInfo info)
	{
		String shoutcastText;
		if (info != null && info != TrackInfo.empty())
		{
			String lineSeparator = System.getProperty("line.separator");

			if (info.getSongTitle().length() > 0)
			{
				trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
			}
			else
			{
				trackInfoTitle = item.title;
			}

			shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
					getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + lineSeparator +
					getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + lineSeparator +
					getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + lineSeparator +
					getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
		}
		else
		{
			trackInfoTitle = item.title;

			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";

		trackInfoDescription = item.description;
	}

	/**
	 * Keeps playback going across a playlist swap. If the service's list is the same playlist as
	 * the loaded one, the loaded list's cursor is moved to the service's playing track and the
	 * service's state is copied. The loaded list is then handed to the service. A service list
	 * that is a different playlist makes it return without changes.
	 */
	private void maintainPlaylistProgress(Playlist loadedList)
	{
		if ((audioService != null) && (loadedList != null))
		{
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null)
			{
				Playlist.resetShared();
				if (!currentList.matches(playlist))
				{
					if (!currentList.isSamePlaylist(loadedList))
					{
						return;
					}

					int currentIndex = currentList.getCurrentIndex();
					// When the service's stored index does not point at the item it is actually
					// playing, the index is found again in the loaded list, first by item and then
					// by uri. -1 leaves the cursor as it was.
					if ((currentIndex == -1) || !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem()))
					{
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null)
						{
							currentIndex = loadedList.indexOf(currentItem);
							if (currentIndex == -1)
							{
								currentIndex = loadedList.indexOfUri(currentItem.uri);
							}
						}
						else
						{
							currentIndex = -1;
						}
					}

					if (loadedList.isValidIndex(currentIndex))
					{
						loadedList.setCurrentIndex(currentIndex);
					}
				}

				loadedList.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(loadedList);
			audioService.startIndex = 0;
		}
	}
	
	/**
	 * True for any non-null uri other than the one recorded in lastBadHtml; a null uri is never
	 * treated as new.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null) && !html.equals(lastBadHtml);
	}

	/**
	 * True only when the cache service is bound, a file name is given and that file exists at the
	 * cache path the service reports.
	 */
	private boolean isCacheFilePresent(String fileName)
	{
		return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
				&& new File(cacheService.getCachePath(fileName)).exists();
	}

	/**
	 * Gives "audio_event".
	 */
	private static String analyticsEventName()
	{
		return ("Audio".toLowerCase() + "_event");
	}

	/**
	 * -1 takes the text colour of the toolbar theme, or keeps the previous colour when no theme is
	 * set. Any other value is a swatch text colour used as given. The shuffle and repeat
	 * indicators get the theme's secondary colour, derived from the control colour, so an inactive
	 * mode looks dimmer.
	 */
	private void applyColorTheme(int swatchTitleTextColor)
	{
		if (swatchTitleTextColor == -1)
		{
			int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0)
			{
				controlColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
			}
		}
		else
		{
			controlColor = swatchTitleTextColor;
		}

		indicatorColor = controlColor;
		int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0)
		{
			indicatorColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), controlColor);
		}

		ImageView imageButton = findViewById(R.id.play);
		if (imageButton != null)
		{
			imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = findViewById(R.id.pause);
		if (imageButton != null)
		{
			imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView = findViewById(R.id.track_title);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		textView = findViewById(R.id.time_current);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}

		imageButton = findViewById(R.id.prev);
		if (imageButton != null)
		{
			imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		imageButton = findViewById(R.id.next);
		if (imageButton != null)
		{
			imageButton.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView imageView = findViewById(R.id.indicator_shuffle);
		if (imageView != null)
		{
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = findViewById(R.id.indicator_repeat);
		if (imageView != null)
		{
			imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}

		textView = findViewById(R.id.time_total);
		if (textView != null)
		{
			textView.setTextColor(controlColor);
		}
	}

	/**
	 * The label is looked up once and kept; later calls reuse the stored view.
	 */
	private void setCurrentTimeText(String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * The text is stored even when there is no title view, so it can be shown or saved later.
	 */
	private void setTrackTitle(String text)
	{
		statusText = text;

		if (titleView == null)
		{
			titleView = findViewById(R.id.track_title);
		}

		if (titleView != null)
		{
			titleView.setText(text);
		}
	}

	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}
	
	/**
	 * Sequential shows the plain shuffle icon in the dim indicator colour, and shuffle shows it in
	 * the full control colour.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode)
	{
		ImageButton shuffle = findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			int color;
			switch (mode)
			{
			case SEQUENTIAL:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				color = indicatorColor;
				break;
			case SHUFFLE:
				color = controlColor;
				break;
			default:
				shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffle.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Off uses the plain repeat icon in the dim colour. One-track uses the repeat-one icon and
	 * all-tracks the plain icon, both in the full control colour.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode)
	{
		ImageView repeat = findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			int color;
			switch (mode)
			{
			case OFF:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				color = indicatorColor;
				break;
			case ONE_TRACK:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				color = controlColor;
				break;
			case ALL_TRACKS:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				color = controlColor;
				break;
			default:
				repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeat.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
				return;
			}
			repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateModeIcons()
	{
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}
	
	/**
	 * The pause button shows only when playing is true and this playlist is the one the service
	 * holds; in every other case the play button shows.
	 */
	private void updatePlayPauseButtons(boolean playing)
	{
		boolean forceHiding = playing && isPlayingPlaylist();

		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			if (forceHiding)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			if (forceHiding)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}		
	}

	/**
	 * Sets the track at trackIndex as ringtone (1), notification (2) or alarm (3) sound once
	 * storage permission is held. Without it, a rationale dialog or a direct request passes
	 * requestCode on as the permission request code, so onRequestPermissionsResult picks up the
	 * stored track index. With the permission already held, the service starts at once and the
	 * stored request is cleared.
	 */
	private void setSoundWithPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionRequestType = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
		{
			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
							case DialogInterface.BUTTON_NEGATIVE:
								permissionRequestCode = -1;
								permissionRequestType = -1;
								break;
							case DialogInterface.BUTTON_POSITIVE:
								ActivityCompat.requestPermissions(Audio220212.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, permissionRequestCode);
								break;
							default:
								permissionRequestCode = -1;
								permissionRequestType = -1;
							}
						}
					}, new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							permissionRequestCode = -1;
							permissionRequestType = -1;
						}
					});
			}
			else
			{
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		}
		else
		{
			switch (requestCode)
			{
			case 1: // external storage usage, for setting ringtone
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2: // external storage usage, for setting notification sound
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3: // external storage usage, for setting alarm sound
				startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}

			// reset these
			permissionRequestCode = -1;
			permissionRequestType = -1;
		}
	}

	/**
	 * Stores the playlist with setLoadedPlaylist first, then starts the manager's SAVE action with
	 * the playlist's JSON file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.action.SAVE", null, this, Audio220212_PlaylistManager.class);
		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220212_playlist.json");

		Audio220212_PlaylistManager.setLoadedPlaylist(playlist);

		startService(intent);
	}

	/**
	 * A named preferences file, separate from getPreferences, which holds the list position and
	 * player state.
	 */
	private SharedPreferences getPrefs()
	{
		return (getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.AudioActivity", Context.MODE_PRIVATE));
	}

	/**
	 * True only with a bound service and a playlist that isSamePlaylist matches against the
	 * service's current list.
	 */
	private boolean isPlayingPlaylist()
	{
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * From Android 6 onward, changing system sounds needs the write-settings access checked here;
	 * earlier versions always allow it.
	 */
	private boolean canWriteSettings()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			return (Settings.System.canWrite(this));
		}
		return (true);
	}

	/**
	 * A missing telephony manager counts as having a phone, so only a device reporting
	 * PHONE_TYPE_NONE is treated as having none.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
	}

	/**
	 * Builds the share and now-playing text. A title comes with whichever of album, artist and
	 * year are set, in brackets and separated by commas. For example "Song", album "A" and year
	 * "1999" give "Song (A, 1999)", followed by a space and the uri when it may be shared. With no
	 * title the uri alone is used, and the result is always wrapped in listening_to.
	 */
	private String buildNowPlayingText(AudioItem item)
	{
		String nowPlayingText = "";
		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String album = item.album;
				String artist = item.artist;
				String year = item.year;

				boolean hasAlbum = (album != null) && (album.length() > 0);
				boolean hasArtist = (artist != null) && (artist.length() > 0);
				boolean hasYear = (year != null) && (year.length() > 0);

				if (hasAlbum || hasArtist || hasYear)
				{
					String details = title + " (";

					if (hasAlbum)
					{
						details = details + album;
						if (hasArtist)
						{
							details = details + ", " + artist;
						}
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasArtist)
					{
						details = details + artist;
						if (hasYear)
						{
							details = details + ", " + year;
						}
					}
					else if (hasYear)
					{
						details = details + year;
					}

					title = details + ")";
				}

				if (item.hasShareableUri())
				{
					// append the stream address
					nowPlayingText = (title.length() > 0 ? title + " " : title) + item.uri;
				}
				else
				{
					nowPlayingText = title;
				}
			}
			else
			{
				String uri = item.uri;
				if (uri != null && uri.length() > 0)
				{
					nowPlayingText = item.uri;
				}
			}
		}

		return (getString(R.string.listening_to, nowPlayingText));
	}

	/**
	 * Stores the request and asks the user to confirm. OK opens the system write-settings screen
	 * for this package with request 50, which onActivityResult continues. Any other answer or a
	 * cancel clears the stored request.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex)
	{
		permissionRequestCode = requestCode;
		permissionRequestType = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch (which)
					{
					case DialogInterface.BUTTON_NEGATIVE:
						permissionRequestCode = -1;
						permissionRequestType = -1;
						break;
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.brametix.mastermuraibatuaudiotrack"));
						startActivityForResult(intent, 50);
						break;
					default:
						permissionRequestCode = -1;
						permissionRequestType = -1;
					}
				}
			}, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
					permissionRequestCode = -1;
					permissionRequestType = -1;
				}
			});
	}

	/**
	 * Without the menu item yet, it only records progressPending, so onCreateOptionsMenu starts
	 * the spinner later.
	 */
	private void showRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}

	private void hideRefreshSpinner()
	{
		if (refreshItem != null)
		{
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}
	
	/**
	 * Redraws the controls from the service. While this playlist is playing, it enables seeking,
	 * sets the maximum and position from the service and restarts the once-a-second updates if
	 * playing. Otherwise it disables the seek bar, resets the times to 0:00 and shows the no_track
	 * title. Nothing happens when the layout has no seek bar.
	 */
	private void refreshPlaybackUi()
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if ((audioService != null) && isPlayingPlaylist())
			{
				seekBar.setEnabled(true);
				
				if (audioService.hasCurrentTrack())
				{
					seekBar.setMax(audioService.getDuration());
					
					// The service's now-playing text replaces the title only when there is no
					// title view yet or the placeholder is showing.
					if ((titleView == null) || (statusText == null) || (statusText.equals(getString(R.string.no_track))))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int pos = audioService.getCurrentPosition();
					String currentTime;
					if (pos != -1)
					{
						seekBar.setProgress(pos);
						currentTime = TimeFormatter.format(pos);
					}
					else
					{
						seekBar.setProgress(0);
						currentTime = "0:00";
					}
					setCurrentTimeText(currentTime);
					
					int duration = audioService.getDuration();
					// A duration of -1 shows as "0:00".
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					
					if (audioService.isPlaying())
					{
						// update the seek progress again in a second
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
					{
						// Only user drags are acted on, and the service is told to seek only while
						// it plays this playlist; the label follows the thumb in any case.
						if (fromUser && (audioService != null))
						{
							if (isPlayingPlaylist())
							{
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) { }

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) { }
				});

				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayPauseButtons(false);

				setCurrentTimeText("0:00");
				
				setTotalTimeText("0:00");
				
				setTrackTitle(getString(R.string.no_track));
				
				stopBlink();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Reuses one Toast, so quick mode changes replace the previous message instead of queueing
	 * several.
	 */
	private void showToast(String message)
	{
		if ((message != null) && (message.length() > 0))
		{
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * The same click listener serves both buttons and tells them apart by `which`, so it must
	 * handle BUTTON_POSITIVE and BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
	{
		AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage(text)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.setOnCancelListener(cancelListener)
			.create();
		dialog.show();
	}

	/**
	 * On connection, it takes the service from the binder and redraws, blinking if the service is
	 * paused on this playlist. It then reconciles playlists and may start autoplay. Disconnection
	 * only clears serviceBound, so audioService keeps its last reference.
	 */
	private final ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
			serviceBound = true;

			refreshPlaybackUi();
			
			if ((audioService != null) && isPlayingPlaylist() && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
			{
				startBlink();
			}

			if ((playlist != null) && (audioService != null))
			{
				Playlist currentPlaylist = audioService.getPlaylist();
				if ((currentPlaylist != null) && (currentPlaylist.size() != 0))
				{
					// When the service already holds this playlist, its copy replaces the local
					// one and the adapter is pointed at it, so both share one cursor and state.
					if (playlist.isSamePlaylist(currentPlaylist))
					{
						// same playlist as the service's, use the service's copy
						playlist = currentPlaylist;

						audioService.startIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else
				{
					// empty playlist, set the new one
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.setAutoStart(false);
				}

				// now start the desired track playing if instructed, when the service is stopped or
				// paused on a different playlist
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// Autoplay may start only if the service is stopped, or paused on a different
				// playlist, so a track already playing from this list is not restarted. The
				// requests are cleared whether or not anything played.
				boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist);
				if (autoPlayTrack >= 0)
				{
					if (mayPlay)
					{
						playTrack(autoPlayTrack);
					}
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					if (mayPlay)
					{
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			updateModeIcons();
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * On connection, keeps the cache service, records the binding and names the cache data files
	 * it should use. Disconnection clears the binding flag and the handle.
	 */
	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
			cacheBound = true;

			cacheService.setCurrentFile("audio_cache.dat");

			cacheService.preloadCache("Audio220212_cache.dat");
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Moves the playlist cursor, then starts the service on that track with the playlist handed
	 * over first. With no service reference nothing is sent. If the service is not bound yet, it
	 * is also bound with the same intent, and onServiceConnected then redraws the controls.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.setAutoStart(false);

			Intent intent = new Intent(audioService.getPlayAction(), null, Audio220212.this, audioService.getClass());
			intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			// Dropping the cached title view makes the next redraw look it up again and take the
			// new track's text.
			titleView = null;

			if (!serviceBound)
			{
				bindRequested = true;
				bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				return;
			}

			refreshPlaybackUi();
		}
	}

	/**
	 * Asks the manager service to load the saved JSON playlist if it is younger than the given
	 * age; the result comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAgeInMilliseconds)
	{
		Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.action.LOAD", null, this, Audio220212_PlaylistManager.class);
		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220212_playlist.json");
		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);

		startService(intent);
	}

	/**
	 * Hands the manager an empty playlist template with this screen's storage key, modes and
	 * owner, plus the ids of the four resource arrays to expand. The manager is told to save
	 * afterwards, and the spinner runs until PLAYLIST_EXPANDED or an expansion error arrives.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220212.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio220212_PlaylistManager.class);

		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.storageKey = "Audio220212/playlist_693459_417767_220212";
		expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
		expander.shuffleMode = getShuffleMode();
		expander.repeatMode = getRepeatMode();
		expander.ownerClassName = getClass().getName();
		Playlist list = expander.build();
		
		Audio220212_PlaylistManager.setLoadedPlaylist(list);

		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220212_track_files);
		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220212_track_titles);
		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220212_track_descriptions);
		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220212_track_types);

		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220212_playlist.json");

		intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshSpinner();
	}	
	
	/**
	 * Creates the adapter on first use or points the existing one at the current playlist. It then
	 * scrolls to the row saved by savePlaybackPosition and carries out a pending autoplay once the
	 * service is bound. Without a bound service, the autoplay flags are left for
	 * onServiceConnected.
	 */
	private void refreshPlaylistAdapter()
	{
		if (playlistView == null)
		{
			return;
		}

		if (playlistView.getAdapter() == null)
		{
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio220212));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null)
		{
			int index = prefs.getInt("listIndex", 0);
			
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}

		if (playlist != null && audioService != null)
		{
			// now start the desired track playing if instructed
			if (autoPlayTrack >= 0)
			{
				boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
				{
					// service stopped, or paused on a different playlist
					playTrack(autoPlayTrack);
				}
				// The explicit track request is consumed even when the service was busy and
				// nothing played.
				autoPlayTrack = -1;
			}
			else
			{
				if (autoPlayPending)
				{
					boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist))
					{
						// service stopped, or paused on a different playlist
						playTrack(0);
					}
				}
				else
				{
					// With no autoplay request there is nothing more to clear.
					return;
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * The stored preference decides, with SEQUENTIAL when nothing is stored. The playlist, service
	 * and default fallbacks apply only if the preferences could not be opened.
	 */
	private Playlist.ShuffleMode getShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(name);
		}
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return (shuffleMode);
	}

	/**
	 * Same lookup as getShuffleMode for the repeat mode, with OFF when nothing is stored.
	 */
	private Playlist.RepeatMode getRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(name);
		}
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return (repeatMode);
	}

	/**
	 * Applies the mode to the service and the playlist, updates the icon, and stores it with a
	 * synchronous commit so getRepeatMode sees it straight away. A non-empty message is shown as a
	 * toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);
		
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}

	/**
	 * Shuffles the local list when shuffle is turned on. The service's list is shuffled only if
	 * its order now differs from the local one, so when both are the same object it is not
	 * shuffled twice. The mode is stored like the repeat mode.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist newList = null;
		if (audioService != null)
		{
			newList = audioService.getPlaylist();
		}
		if (newList != null)
		{
			newList.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !newList.hasSameOrder(playlist))
				{
					newList.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if ((message != null) && (message.length() > 0))
		{
			showToast(message);
		}
	}
	
	/**
	 * Saves the first fully visible row, or 0 when none is, as "listIndex" for
	 * refreshPlaylistAdapter. With a playlist it also saves the playback state name and current
	 * track index.
	 */
	private void savePlaybackPosition()
	{
		if (layoutManager != null)
		{
			int position = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (position == -1)
			{
				position = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null)
				{
					editor.putInt("listIndex", position);

					if (playlist != null)
					{
						// store the current player state and track
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Checks, in order, that external storage is mounted, that the index points at an item, that
	 * it is not a live stream and that a ringtone has a phone to ring on. Then it starts
	 * SetRingtoneService with the item, the playlist's folder and the RingtoneManager type; each
	 * failed check shows a toast naming the sound type.
	 */
	private void startSetRingtoneService(int trackIndex, int ringtoneType)
	{
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				if (item != null)
				{
					if (item.source.isLiveStream())
					{
						String typeText = getSoundTypeLabel(ringtoneType);

						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeText), Toast.LENGTH_LONG).show();
					}
					else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
					else
					{
						Intent ringtoneService = new Intent(this, SetRingtoneService.class);
						ringtoneService.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneService.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						ringtoneService.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(ringtoneService);
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String typeText = getSoundTypeLabel(ringtoneType);

			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeText), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only the three RingtoneManager types used here have a label; any other type throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeLabel(int type)
	{
		int id;
		switch (type)
		{
		case RingtoneManager.TYPE_ALARM:
			id = R.string.alarm_sound;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			id = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_RINGTONE:
			id = R.string.ringtone;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		String labelText = getString(id);
		return (labelText);
	}

	private void startBlink()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}

	/**
	 * Stopping is skipped while the time label has not been looked up. Otherwise the label is
	 * forced visible, so a stop during an off phase does not leave it hidden.
	 */
	private void stopBlink()
	{
		if ((blinker != null) && (currentTimeView != null))
		{
			blinker.stop();
			
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Background pass that brings the cache service's per-track records in line with the files on
	 * disk and with the player. Downloaded records whose file is gone, or whose offline cache is
	 * off, are cleared. DOWNLOADED states are confirmed or reset, and queued downloads start when
	 * preloading is on. PLAYING and STREAMING marks move to the track actually playing. Any change
	 * makes onPostExecute redraw the list, and owner must be set before the task runs.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		Audio220212 owner;

		@Override
		protected final Object doInBackground(Object[] params)
		{
			Playlist currentPlaylist = owner.playlist;
			boolean listChanged = false;

			if ((currentPlaylist != null) && (owner.cacheService != null))
			{
				boolean handleOfflineCache = CachePreferences.isCacheEnabled();
				boolean handlePreloadCache = CachePreferences.isQueueEnabled();

				if (owner.audioService != null)
				{
					boolean playlistIsPlaying = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
					// AudioItem.empty() stands in when this playlist is not playing, so no row
					// counts as the current track.
					AudioItem currentItem = playlistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();

					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = owner.playlist.getItem(index);
						if (item == null)
						{
							continue;
						}

						String fileUri = item.uri;

						boolean isCurrentTrack = item.isSameTrack(currentItem);

						if (owner.cacheService.isTracked(fileUri))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(fileUri);
							if (cacheItem.downloaded)
							{
								if (!(handleOfflineCache && owner.isCacheFilePresent(cacheItem.fileName)))
								{
									// cache file is gone, no longer cached
									owner.cacheService.setDownloaded(fileUri, false);

									listChanged = true;
								}
							}
							else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
							{
								if (handleOfflineCache && owner.isCacheFilePresent(cacheItem.fileName))
								{
									owner.cacheService.setDownloaded(fileUri, true);
								}
								else
								{
									owner.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
								}
								listChanged = true;
							}

							CacheItem.CacheState cacheState = cacheItem.state;
							if (handlePreloadCache && (cacheState == CacheItem.CacheState.QUEUED))
							{
								// preloading is on, start the queued download
								if (item.isDownloadable() && !item.source.isLiveStream())
								{
									owner.cacheService.downloadFile(item.uri);
								}
							}
							else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING))
									&& (!playlistIsPlaying || !isCurrentTrack))
							{
								// not the playing track any more, set it back to stopped
								owner.cacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);

								listChanged = true;
							}
						}

						// The current track's state is written last, so it replaces whatever the
						// checks above set for that uri.
						if (playlistIsPlaying && isCurrentTrack)
						{
							// reflect the player state on the current track
							if (owner.audioService.isPlaying())
							{
								if (owner.audioService.isStreaming())
								{
									owner.cacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
								}
								else
								{
									owner.cacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
								}
								listChanged = true;
							}
							else if (owner.audioService.isPaused())
							{
								owner.cacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
								listChanged = true;
							}
						}
					}
				}
				else
				{
					// check if each item is cached or not
					int count = owner.playlist.size();
					for (int index = 0; index < count && !isCancelled(); index++)
					{
						AudioItem item = owner.playlist.getItem(index);
						if (item == null)
						{
							continue;
						}

						String fileUri = item.uri;

						if (owner.cacheService.isTracked(fileUri))
						{
							CacheItem cacheItem = owner.cacheService.getCacheItem(fileUri);
							if (cacheItem.downloaded)
							{
								if (handleOfflineCache && owner.isCacheFilePresent(cacheItem.fileName))
								{
									continue;
								}
								// cache file is gone, no longer cached
								owner.cacheService.setDownloaded(fileUri, false);
							}
							else
							{
								if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
								{
									continue;
								}
								if (handleOfflineCache && owner.isCacheFilePresent(cacheItem.fileName))
								{
									owner.cacheService.setDownloaded(fileUri, true);
								}
								else
								{
									owner.cacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
								}
							}
							listChanged = true;
						}
					}
				}
			}
			else if (owner.playlist != null)
			{
				AudioCacheService service = owner.cacheService;
			}

			return (new Boolean(listChanged));
		}

		@Override
		protected final void onCancelled()
		{
			
		}

		/**
		 * The list is redrawn only when the pass changed a record and was not cancelled.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			Boolean listChanged = (Boolean) result;

			if (!isCancelled() && listChanged && (owner.playlistView != null))
			{
				RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
}
