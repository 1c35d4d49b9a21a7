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

import com.brametix.mastermuraibatuaudiotrack.Playlist.RepeatMode;
import com.brametix.mastermuraibatuaudiotrack.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Audio220215 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static helper shared by every instance of this activity; isParentReachable passes it this
     * activity and the string "material" and returns its answer unchanged.
     */
    private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

	/*
     *  Activity data
	 */

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Background color from the last onToolbarSwatchReady call whose bgColor was not -1; it is
     * painted onto the music controls bar.
     */
    private int toolbarColor;

    /**
     * Stays -1 until onCreate fills it from AppInfo.getDefaultTextId.
     */
    int appId = -1;

    // Title of the status text. Save it off in order to properly restore it after a rotation.
    private String statusText;

    // Set true to automatically start playback once the service and the playlist are ready.
    private boolean autoPlayPending;

    // Pending request code for an asynchronous task.
    private int pendingRequestCode = -1;

    // Pending permission index for an asynchronous task.
    private int pendingPermissionIndex = -1;

    // Playlist manager action (save/load/expand)
    private boolean needRefresh;
    /**
     * Refresh entry of the options menu, looked up in onCreateOptionsMenu while needRefresh is
     * true and null otherwise; expandRefreshAction and collapseRefreshAction touch the menu item
     * only when this is non-null.
     */
    private MenuItem refreshMenuItem;
    private boolean retainedInstance;
    /**
     * True when Playlist.isExpandable says the resource arrays call for expansion; the list then
     * comes from the playlist manager service, onStop saves it and onRestart reloads or re-expands
     * it. It is kept in the instance state so a rotation during a running manager job keeps the
     * earlier value.
     */
    private boolean playlistExpandable;
    /**
     * Set by expandRefreshAction when the refresh item did not exist yet, so onCreateOptionsMenu
     * can turn refresh into a progress view once the menu is built; collapseRefreshAction clears
     * it, and it survives rotation through BUNDLE_START_PROGRESS_WHEN_READY.
     */
    private boolean progressWhenReady;

	/*
	 * Audio player action
	 */

    // Player type
    private PlayerType playerType = PlayerType.STREAM;
    // Background task that syncs the cache state of the playlist items.
    private CacheSyncTask cacheSyncTask;
    // If set, starts playing this track number when list is loaded.
    private int autoPlayTrack = -1;

	/*
	 * Track information
	 */

    // Set true if the track info dialog is visible
    boolean showingTrackInfo;
    // Fields for the track info dialog
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold what onPrepareDialog shows in TRACK_INFO_DIALOG, and a section is
     * hidden when its string is null or empty. showTrackInfo, TagsCallback and TitleOnlyRunnable
     * write them just before showDialog, and onSaveInstanceState stores them so an open dialog
     * comes back after a rotation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose track info is being fetched. It must be set before showDialog(DIALOG_PROGRESS),
     * because onPrepareDialog reads it to choose and start the fetch; the callbacks and the
     * progress dialog's cancel clear it. A non-null value at save time is stored, and onCreate
     * then treats the fetch as still loading.
     */
    AudioItem pendingItem;
    /**
     * Metadata task now running for pendingItem, kept so the progress dialog's cancel handler and
     * onDestroy can cancel it; it is cleared once a result or a failure is handled.
     */
    TrackInfoTask currentTask;
    /**
     * Stream url written by StreamInfoListener.onError for codes -3 and -1 and compared by
     * isDifferentFromLastHtml; a live stream whose url equals it is not fetched again but shown
     * with empty track info. It is saved and restored through BUNDLE_LAST_HTML.
     */
    volatile String lastHtml;

	/*
	 * User interface
	 */

    private Toast toast = null;
    /**
     * Color for play, pause, previous, next, the title, both time texts and the active shuffle and
     * repeat indicators; this start value holds until applyToolbarColors sets it from the toolbar
     * theme or from the swatch title color.
     */
    private int accentColor = 0xdfffffff;
    /**
     * Color for inactive shuffle and repeat indicators; applyToolbarColors derives it from
     * accentColor through the toolbar theme, or leaves it equal to accentColor when no toolbar
     * theme attribute is found.
     */
    private int secondaryColor = 0xdfffffff;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * with its play intent while this is false.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as a bind to AudioService is requested, before the connection arrives, so
     * onStart does not bind twice; onStop unbinds when this or serviceBound is set and then clears
     * both.
     */
    private boolean serviceStarted = false;

    // Options
    private boolean ringtoneEnabled = true;
    /**
     * The ringtone, notification, alarm and share switches start true and nothing in this class
     * changes them; onCreateItemContextMenu adds one entry per enabled switch, and
     * onContextItemSelected checks the switch again before acting.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item to the toolbar with a share icon; when
     * false the share item is removed from the menu.
     */
    private boolean shareIconEnabled = true;

    // Listens for messages from the audio service.
    private AudioServiceReceiver audioServiceReceiver;
    // Listens for ringtone, notification sound and alarm being set.
    private SetRingtoneReceiver setRingtoneReceiver;
    // Listens for playlist manager events (loaded/saved/expanded).
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Visibility that the next blink tick applies to the current time view; it starts false, so
     * the first tick hides the time and the second shows it again.
     */
    private boolean titleBlinkOn = false;

    // Used to request that the Views be updated on the main thread.
    private final Handler handler = new Handler();

    // Track title
    private TextView trackTitleView;
    // Current time
    private TextView timeCurrentView;
    // Total time
    private TextView timeTotalView;
    // Seekbar that shows current position in the currently playing track.
    private SeekBar seekBar;
    // Play/pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;
    // Last display rotation
    private int lastRotation = -1;

    /**
     * Looked up in onCreate without a null check, so the content layout must contain
     * R.id.recycler.
     */
    protected RecyclerView recyclerView;
    /**
     * Also used to store the first fully visible row in savePlaybackState and to scroll back to it
     * in refreshList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Inflated in onCreateDialog for TRACK_INFO_DIALOG and null before that; onPrepareDialog fills
     * it, and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;

    /**
     * Playlist shown in the list. onServiceConnected may replace it with the service's own
     * instance when both are the same playlist, so the activity and the service then work on one
     * object.
     */
    private Playlist playlist;

    // Audio cache service handles downloading/caching of audio files.
    private AudioCacheService audioCacheService;

    private boolean cacheServiceBound;

    // For storing and updating the list position, the current playlist and the player's position
    // within a track.
    protected static final String PREFS_NAME = "com.brametix.mastermuraibatuaudiotrack.AudioActivity";
    protected static final String PREFS_TRACK_NUMBER = "currentTrack";
    protected static final String PREFS_TRACK_LIST_INDEX = "listIndex";
    protected static final String PREFS_PLAYER_STATE = "playerState";

    /**
     * Set from the binder in onServiceConnected and null before that and after onDestroy; users
     * check it for null first, except the previous and next branches of onClick, which rely on
     * isServicePlayingPlaylist having checked it.
     */
    private AudioService audioService;

    private AudioCacheListener pendingTask;

    /**
     * Connection to AudioService. On connect it reconciles the activity's playlist with the
     * service's, starts a waiting auto-play when allowed, and refreshes the controls and both mode
     * indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is taken from the binder's serviceReference; the steps below
            // check it for null before using it.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // updateMusicControls runs before the null check because it tests audioService itself
            // and shows an idle bar when the service is missing or holds another playlist.
            updateMusicControls();
            if (audioService != null) {
                // While this playlist is paused in the service, the time field blinks.
                if (isServicePlayingPlaylist()) {
                    // A service paused on this playlist restarts the blinking time, so the paused
                    // look comes back with the activity.
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }
            // Make sure playlist is set to the playlist that is passed in
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, is given this activity's list
                // without auto-start, so binding alone does not start playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                } else {
                    // Update the main Activity's playlist with the currently playing playlist.
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Same playlist: the activity adopts the service's instance so its current
                        // index and playback state show in the list, and the adapter is pointed at
                        // that instance too.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // A track number from the launch intent wins over the generic auto-play of track
                // 0. Both flags are cleared so a later reconnect does not start playback again.
                // Either plays only if the service is stopped, or paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Both indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // stored preference first.
            ShuffleMode shuffleMode = getShuffleMode();
            updateShuffleIndicator(shuffleMode);
            RepeatMode repeatMode = getRepeatMode();
            updateRepeatIndicator(repeatMode);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy,
            // so code guarded by audioService != null can still reach it after a disconnect.
            serviceBound = false;
        }

    };

    // Connects to the AudioCacheService.
    private ServiceConnection cacheConnection = new ServiceConnection() {

        // Connection to AudioCacheService: on connect it marks the cache service as bound and
        // passes one file name to setCurrentFile and another to preloadCache.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio220215_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Disconnect clears the bound flag and pendingTask but keeps audioCacheService, so
            // later null checks still see it as present.
            cacheServiceBound = false;
            pendingTask      = null;
        }

    };

    // Used to toggle the blink state of a view
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        // Runs on each BlinkTimer tick to flip the current time view between visible and
        // invisible; it does nothing until setCurrentTimeText has looked the view up.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(titleBlinkOn ? View.VISIBLE
                        : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    // progressUpdater - runs periodically to update the progress of the seek bar.
    private Runnable progressUpdater = new Runnable() {
        // Copies the service's position into the seek bar and time text, then posts itself again
        // on the seek bar after 1000 ms while the service is playing. Once playback stops the
        // chain ends, and updateMusicControls, reached from a Playing broadcast, starts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    String minSec = "0:00";
                    // A position of -1 writes -1 to the seek bar and shows 0:00; any other
                    // position goes to the seek bar and through TimeFormatter to the time text.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        minSec = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(position);
                    }
                    setCurrentTimeText(minSec);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds share text for an item. With a title, album, artist and year follow in brackets in
     * that order, skipping empty ones: title T with no album, artist Ar and year Y gives "T (Ar,
     * Y)", and with only album Al gives "T (Al)". A shareable uri follows after a space. Without a
     * title the uri alone is used, and a null item gives an empty name.
     */
    private String buildNowPlayingText(AudioItem item) {
        String trackTitle = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String trackAlbum = item.album;
                String trackArtist = item.artist;
                String trackYear = item.year;

                boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += trackAlbum;
                        if (hasArtist) {
                            title += ", " + trackArtist;
                        }
                        if (hasYear) {
                            title += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        title += trackArtist;
                        if (hasYear) {
                            title += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        title += trackYear;
                    }
                    title += ")";
                }
                // The title is known to be non-empty in this branch, so the space before the uri
                // is added whenever the item has a shareable uri.
                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                trackTitle = title;
            } else {
                // Untitled items fall back to the raw uri, without the shareable check; an empty
                // uri leaves the name empty.
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    trackTitle = item.uri;
                }
            }
        }
        // The name is formatted into R.string.listening_to; the share menu compares the result
        // with the same string formatted with "" to detect an item with nothing to show.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Yields "audio_event" by lowercasing the type string and adding a suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Second step of setting a sound, reached once WRITE_SETTINGS is available. Code and row go
     * into the pending fields because the storage answer can arrive later, through the dialog
     * listener or onRequestPermissionsResult, which read them. Codes 1, 2 and 3 stand for
     * ringtone, notification and alarm, as the switch below and onRequestPermissionsResult map
     * them.
     */
    private void handleStoragePermission(int code, int index) {
        pendingRequestCode = code;
        pendingPermissionIndex = index;
        // Check if we have write access to the file system. If not, show a dialog explaining why
        // it's needed. Otherwise, just do it.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale first, the confirm dialog's OK requests the
            // permission with pendingRequestCode, so the answer comes back to
            // onRequestPermissionsResult under the same code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and Cancel share this listener, so the button id decides; anything
                        // but OK drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Request the write permission
                                ActivityCompat.requestPermissions(Audio220215.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // No, clear pending actions
                                pendingRequestCode = -1;
                                pendingPermissionIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog without a button, for example with back, also drops the
                // pending request.
                DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // No, clear pending actions
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                    }
                };
                // Show a message explaining why we need write access to the file system, then
                // call requestPermissions
                showConfirmDialog(message, okCancelListener, cancelHandler);
                // Returning here keeps the permission from being requested a second time while the
                // explanation dialog is open.
                return;
            }
            // Write access permission not granted, so request it
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                    code);
        } else {
            // The permission is already held, so the sound is set at once and the pending fields
            // are cleared, leaving nothing for onRequestPermissionsResult. Example: code 2 with
            // row 4 calls setAsSound(4, TYPE_NOTIFICATION).
            int soundType;
            // Had access. Call setAsSound
            switch (code) {
                case 1:
                    soundType = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(pendingPermissionIndex, soundType);
                    break;
                case 2:
                    soundType = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(pendingPermissionIndex, soundType);
                    break;
                case 3:
                    soundType = RingtoneManager.TYPE_ALARM;
                    setAsSound(pendingPermissionIndex, soundType);
                    break;
                default:
                    break;
            }
            // And clear pending actions after setting it
            pendingRequestCode = -1;
            pendingPermissionIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the playlist saved in PREFS_FILENAME with an age
     * limit; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and not-loaded
     * leads to expandPlaylist. onCreate passes 86400000, one day, or 0 while track info is shown
     * or loading, and onRestart passes one day.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.action.LOAD",
                null, this, Audio220215_PlaylistManager.class);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", PREFS_FILENAME);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliSecs);
        startService(intent);
    }

    // Shows track metadata (if available) in the track info dialog.
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        // We're not doing the task anymore.
        pendingItem = null;
        // showTrackInfo is reached from StreamInfoListener.onTrackInfo, or directly for a stream
        // already handled; the fetch state is cleared before the UI work, so a cancel of the
        // progress dialog then finds no task.
        currentTask = null;

        // Update the UI
        if (handler != null) {
            // The dialog work is posted to handler, which was created with the activity, so fields
            // and dialogs are touched on that thread whichever thread delivered the result.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed, so the next
                    // showDialog(DIALOG_PROGRESS) builds it anew and runs onCreateDialog again.
                    removeDialog(DIALOG_PROGRESS);
                    // Update the fields
                    if (info != null && info != TrackInfo.empty()) {
                        // The song title, when present, goes under the item title after two line
                        // separators: item "Radio" with song "S" shows "Radio", a blank line, then
                        // "S".
                        String eol = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        int resId;
                        // A non-zero status selects the online text and zero the offline text.
                        if (info.status != 0) {
                            resId = R.string.metadata_status_online;
                        } else {
                            resId = R.string.metadata_status_offline;
                        }
                        // Five lines joined with the system line separator: the status, then
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate.
                        trackInfoShoutcast = getString(resId) + eol + getString(
                                R.string.metadata_current_listeners, info.currentListeners,
                                info.uniqueListeners) + eol + getString(
                                R.string.metadata_peak_listeners, info.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream info carries no artist, album or year, so those strings are emptied
                    // and onPrepareDialog hides their sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set this true so we can restore after a rotation.
                    showingTrackInfo = true;
                    // showingTrackInfo is set before showDialog so that onPrepareDialog fills the
                    // dialog and a rotation restores it.
                    showDialog(TRACK_INFO_DIALOG);
                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    // Prepares the track info and progress dialogs
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Runs before each showing of a managed dialog. For TRACK_INFO_DIALOG it copies the
        // trackInfo strings into trackInfoView, showing a section's heading, divider line and text
        // when its string is non-empty and hiding all three otherwise; for DIALOG_PROGRESS it
        // starts fetching info for pendingItem.
        if (id == TRACK_INFO_DIALOG) {
            // Restore the track info if we're showing it.
            if (showingTrackInfo && trackInfoView != null) {
                // Update the title
                TextView textView = trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        textView.setText(trackInfoTitle);
                    } else {
                        // A null or empty title shows a placeholder instead, so the title row is
                        // not hidden like the other sections.
                        textView.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Update the artist
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                // Artist, album, year, Shoutcast and description all follow the same rule:
                // heading, divider line and text are shown together or set to GONE together, so a
                // hidden section takes no space.
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update the album
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update the year
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update the Shoutcast metadata
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);
                // The Shoutcast section has content only after showTrackInfo; TagsCallback and
                // TitleOnlyRunnable set its string empty, which hides it.
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Update the description
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied from a posted runnable, so it runs
                        // after the new description has been laid out; trackInfoScrollY is 0 for
                        // fresh info and the saved value after a rotation.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_PROGRESS) {
            // pendingItem was set by the context menu or restored from the instance state; this is
            // where its fetch starts.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams are read with MetadataFetchTask, assets with AssetMetadataTask from
                // an asset file descriptor, and other items with HttpMetadataTask on the uri; each
                // task gets a listener that holds the item.
                if (item.source.isLiveStream()) {
                    // Only fetch the metadata if this stream differs from the last one fetched.
                    if (isDifferentFromLastHtml(item.uri)) {
                        pendingItem = item;
                        // StreamInfoListener hands the result to showTrackInfo, which removes the
                        // progress dialog and opens the info dialog.
                        MetadataFetchTask task = new MetadataFetchTask(new StreamInfoListener(this, item));
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        // We already have the data for this stream, so just show it
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    // TagsCallback serves both the asset and the HTTP route and fills artist,
                    // album and year from the tags.
                    MetadataCallback listener = new TagsCallback(this, item);
                    if (item.isAsset()) {
                        AssetMetadataTask task = new AssetMetadataTask(listener);
                        currentTask = task;
                        try {
                            String uri = item.uri;
                            // Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a null
                            // or empty folder opens "a.mp3" directly.
                            String folder = playlist != null ? playlist.folder : null;
                            // Assets are stored in the playlist's folder, if it has one.
                            String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(path) });
                        } catch (IOException e) {
                            // On failure the fetch state is cleared and the title-only dialog is
                            // posted, so the progress dialog is not removed inside onPrepareDialog.
                            e.printStackTrace();
                            currentTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TitleOnlyRunnable(this, item));
                            }
                        }
                    } else {
                        HttpMetadataTask task = new HttpMetadataTask(listener);
                        currentTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                // With no item to fetch, the empty progress dialog is removed on the next
                // main-thread turn, with a toast.
                if (handler != null) {
                    handler.post(new InfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Returns false for a null url, otherwise true unless the url equals lastHtml. While lastHtml
     * is still null, any non-null url counts as different.
     */
    private boolean isDifferentFromLastHtml(String url) {
        if (url == null) {
            return false;
        }
        if (!url.equals(lastHtml)) {
            return true;
        }
        return false;
    }

    /**
     * True when the cache service is connected, the path is non-empty and a file exists at the
     * path the cache service gives for it; CacheSyncTask uses this to check cache entries against
     * the disk.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getCachePath(path)).exists();
    }

    // AudioServiceReceiver - receives broadcasts from the AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Registered in onStart for the service's state, position, now-playing text, track-changed
         * and error broadcasts and unregistered in onStop, so it acts only while the activity is
         * started.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlayingPlaylist()) {
                // Only react to broadcasts about this activity's playlist.
                return;
            }
            // A state change updates the buttons, blinking, seek bar and title, then redraws the
            // list so the rows reflect the new state.
            if ("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.STATE");
                intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws on a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: the title comes from the service, the pause button shows,
                    // blinking stops and the position resets to 0:00 before playback begins.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        updateMusicControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    // Paused: the play button returns and the current time blinks until a
                    // Preparing, Playing or Stopped state arrives.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here before the reset.
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // The title is cleared unless it already shows the no-track text, which is
                        // kept.
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The broadcast position, 0 when the extra is missing, moves the seek bar and
                    // the time text.
                    int position = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text shows the no-track string. When the service is stopped
                // and the title shows anything but no-track, the title is blanked instead,
                // matching the Stopped case above.
                String newText = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.NOW_PLAYING_TEXT");
                if (newText == null || newText.length() == 0) {
                    newText = getString(R.string.no_track);
                } else if (audioService != null) {
                    AudioService.PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == AudioService.PlaybackState.Stopped) {
                        if (statusText != null
                                && !statusText.equals(getString(R.string.no_track))) {
                            newText = "";
                        }
                    }
                }
                setTrackTitle(newText);
            } else if (!"com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR".equals(action)) {
                // Reached for ERROR only; a TRACK_CHANGED broadcast matches no branch. A message,
                // when present, replaces the title.
                String message = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    // AudioCacheServiceReceiver - received broadcast messages from the AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // SetRingtoneReceiver - received broadcast messages from the SetRingtoneService
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do here
            } else if ("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do here
            }
        }
    }

    // PlaylistManagerReceiver - received broadcast messages from the PlaylistManager.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results: a loaded or expanded playlist replaces the
         * current one, not-loaded falls back to expanding from resources, saved is ignored, and an
         * expanding error collapses the refresh progress.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // This must be computed before playlist is replaced below, because isSamePlaylist
                // compares the service's playlist with the one shown until now. It is true when
                // the service has no playlist yet or is playing this one.
                boolean playAfterRefresh = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // The stored modes are read before the swap and written onto the new playlist, so
                // the user's shuffle and repeat choices carry over to a list read from disk.
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the result over through its static current playlist, not
                // inside the broadcast.
                Playlist loadedPlaylist = Audio220215_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergeServicePlaylist copies the service's current track and state into the
                    // new list and gives it to the service; refreshList then shows it and consumes
                    // a waiting auto-play.
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list is sent back through the manager's SAVE action.
                    savePlaylist();
                    // playAfterRefresh was computed against the old list; when it holds, the
                    // service gets the new list even when mergeServicePlaylist returned early
                    // because the service held a different playlist from the new one.
                    if (playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    // Controls and blinking are brought in line with the service after the swap,
                    // as in onServiceConnected.
                    updateMusicControls();
                    if (audioService != null) {
                        if (isServicePlayingPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (titleBlinker != null) {
                                    titleBlinker.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be used, so it is expanded from the resource arrays
                // instead; that ends in PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same hand-over as PLAYLIST_LOADED without savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding; the refresh progress collapses
                // whether or not a playlist came back.
                boolean playAfterRefresh = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio220215_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // Use the loaded playlist
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (playAfterRefresh) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                collapseRefreshAction();
            } else if (!"com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Reached for ERROR only; a missing STATUS extra does nothing, and a present one
                // must name a PlaylistStatus constant for valueOf.
                String statusString = intent
                        .getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;

                        // Only an expanding failure ends the refresh progress; load and save
                        // errors leave the screen as it is.
                        case ERROR_EXPANDING:
                            collapseRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    // Merges the service's current track and playback state into the loaded playlist and hands
    // the playlist to the service.
    private void mergeServicePlaylist(Playlist loadedPlaylist) {
        // With no list in the service, the loaded list is handed over directly. When the service's
        // list matches, only its playback state is copied before the hand-over. When it does not
        // match but is the same playlist, the service's current track is also located in the
        // loaded list. A different playlist in the service makes the method return with nothing
        // copied or handed over.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetShared();
                // Only if the loaded playlist is the same as the connected service's
                // playlist, try to find the service's current track.
                if (!servicePlaylist.matches(playlist)) {
                    // The matches test above reads the playlist field, which both receiver
                    // branches set to loadedPlaylist before calling here.
                    if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when its item at that index is the one
                    // playing; otherwise the playing item is searched in the loaded list, first by
                    // exact match and then by uri. Example: service index -1 and playing item X
                    // found at 2 by uri, so the loaded list's index becomes 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(servicePlaylist
                            .getItem(currentIndex), audioService
                            .getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            // Try to find the item the service is playing in our
                            // loaded list. First try an exact match.
                            currentIndex = loadedPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = loadedPlaylist
                                        .indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that isValidIndex rejects leaves the loaded list's current index as
                    // it was loaded.
                    if (loadedPlaylist.isValidIndex(currentIndex)) {
                        loadedPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Also get the current playback state
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Every hand-over to the service in this class resets startIndex to 0 right after
            // setPlaylist.
            audioService.setPlaylist(loadedPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Shows the current playlist, creating the adapter on first use and swapping its playlist
     * afterwards, scrolls to the row stored by savePlaybackState, then consumes a waiting
     * auto-play request if the service is connected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio220215));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Row stored by savePlaybackState in this activity's private preferences; 0 when none
            // was stored.
            int newListIndex = prefs.getInt(PREFS_TRACK_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(newListIndex);
            }
        }
        // Without a connected service the auto-play flags stay set for onServiceConnected to
        // consume.
        if (playlist != null && audioService != null) {
            // A track number from the launch intent wins over the generic track-0 auto-play.
            // Example: autoPlayTrack 3 with the service stopped plays track 3 and clears both
            // flags; with the service paused on this same playlist nothing plays, but the flags
            // are still cleared.
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another playlist. A
                // service paused on this same playlist keeps its track.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no request waiting there is nothing to consume, and autoPlayPending is
                // already false.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    @Override
    public final void onItemClick(int index) {
        // A negative index means no row and is ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its action as the group id and the row position as the item id, which
     * onContextItemSelected reads back. Example: the notification-sound entry for row 5 has group
     * MENU_SET_NOTIFICATION_SOUND and item id 5. An invalid row adds nothing.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a non-null item; the sound and share entries
                // follow either way, under a generic header when the item is null.
                menu.add(MENU_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony as well as its switch.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(MENU_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(MENU_SET_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(MENU_SET_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(MENU_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present; only the phone type
        // PHONE_TYPE_NONE gives false.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position from onCreateItemContextMenu. An item id of -1 did not
        // come from that menu and goes to the superclass.
        int menuItemIndex = item.getItemId();
        if (menuItemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        Intent shareIntent = null;
        // The group id names the action and the item id, read above, is the playlist row.
        int menuItemId = item.getGroupId();
        switch (menuItemId) {
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        // pendingItem must be set before showDialog, since onPrepareDialog for
                        // DIALOG_PROGRESS reads it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_PROGRESS);
                    }
                }
                break;

            case MENU_SET_RINGTONE:
                // Setting a sound needs two grants in order: WRITE_SETTINGS, checked by
                // canWriteSettings and otherwise requested through the system settings screen,
                // then storage write access in handleStoragePermission. Codes 1, 2 and 3 carry the
                // sound type through both steps.
                if (ringtoneEnabled) {
                    // Check if we have permission to write to settings. If not, show a dialog explaining
                    // why it's needed.
                    if (canWriteSettings()) {
                        handleStoragePermission(1, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(1, menuItemIndex);
                    }
                }
                break;

            case MENU_SET_NOTIFICATION_SOUND:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(2, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(2, menuItemIndex);
                    }
                }
                break;

            case MENU_SET_ALARM_SOUND:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleStoragePermission(3, menuItemIndex);
                    } else {
                        requestWriteSettingsPermission(3, menuItemIndex);
                    }
                }
                break;

            // Share builds the text from the row's item, uses the app name when nothing is known
            // about it, and sends it with ACTION_SEND as plain text.
            case MENU_SHARE:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(menuItemIndex);
                        if (audioItem != null) {
                            String nowPlayingText = buildNowPlayingText(audioItem);
                            // A result equal to the template formatted with "" means
                            // buildNowPlayingText found neither title nor uri, so the app name is
                            // shared instead.
                            if (nowPlayingText.equals(getString(R.string.listening_to, ""))) {
                                nowPlayingText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT,
                                    nowPlayingText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                                .show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Download-and-play hands the cache service a PendingIntent for the PLAY action
            // carrying the row, playlist id, manager prefix, title and a wrapped LOAD intent, as
            // the download's autoplay intent.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    // Only downloadable items that are not live streams are sent to the
                    // downloader.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching an earlier
                        // one for the same action, whose extras would otherwise be reused with
                        // flags 0.
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // Intent that starts playback once the download is done
                        Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", menuItemIndex);
                        // Every PLAYER_TYPE extra this class sends to the service carries 0.
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_ID",
                                    currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio220215_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TITLE", title);
                        }
                        // The load intent is wrapped in its own PendingIntent with another fresh
                        // id, so whoever fires playIntent can reload this playlist from
                        // PREFS_FILENAME.
                        Intent loadIntent = Audio220215_PlaylistManager.createLoadIntent(this, PREFS_FILENAME);
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent the download is not started and a toast is
                        // shown.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A connected cache service is called directly; otherwise the service is
                        // started with a DOWNLOAD intent carrying the uri and the autoplay extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT",
                                    playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;

            // Plain download: the same item checks as download-and-play, with no playback
            // afterwards.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        String url = audioItem.uri;
                        // Execute file download service
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(url);
                        } else {
                            Intent downloadIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", url);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            // Cancelling needs a connected cache service; there is no intent fallback here.
            case MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_PLAY:
            case MENU_PLAY_FROM_BEGINNING:
                playTrack(menuItemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the row is the current track of the playlist the
            // service holds; the request goes to the service as an intent.
            case MENU_PAUSE:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            case MENU_STOP:
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                break;

            // Reset rewinds the current track of the service's playlist to 0 and clears its cache
            // progress; for another row only the cache progress is cleared, which needs the cache
            // service. The list is redrawn when anything changed.
            case MENU_RESET:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(menuItemIndex)) {
                        // Reset the playing track to the beginning.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(menuItemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(menuItemIndex), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletes the row's cached file through the connected cache service, or by starting it
            // with a DELETE intent.
            case MENU_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(menuItemIndex);
                    if (audioItem != null) {
                        // Delete the file
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            // Unhandled groups go to the superclass; handled ones return true below.
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Both buttons share okCancelListener, so the listener tells them apart by the button id;
     * cancelHandler covers a dismissal without a button.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okCancelListener,
                                   DialogInterface.OnCancelListener cancelHandler) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, okCancelListener)
                .setNegativeButton(android.R.string.cancel, okCancelListener)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Below API level M there is no per-app WRITE_SETTINGS grant to check, so the result stays
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Check if we have permission to write to settings. If not, return false.
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * First step when WRITE_SETTINGS is missing: stores code and row, explains the need, and on OK
     * opens the system write-settings screen for this package with request code 50, which
     * onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int code, int index) {
        pendingRequestCode = code;
        pendingPermissionIndex = index;
        // Show a message explaining why we need it
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brametix.mastermuraibatuaudiotrack"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // No, clear pending actions
                        pendingRequestCode = -1;
                        pendingPermissionIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialogInterface) {
                // No, clear pending actions
                pendingRequestCode = -1;
                pendingPermissionIndex = -1;
            }
        };
        showConfirmDialog(message, okCancelListener, cancelHandler);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Codes 1, 2 and 3 come from handleStoragePermission; a grant sets the sound for
        // pendingPermissionIndex, and an empty result array, as for an interrupted request, does
        // nothing. Other codes go to the superclass.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Had access. Call setAsSound
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Had access. Call setAsSound
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Had access. Call setAsSound
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending fields are cleared after every answer, granted or not.
        pendingRequestCode = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, the row is valid, the item is not a live
     * stream and, for ringtones, that the device has telephony; each failure shows a toast. On
     * success SetRingtoneService is started with the item, the playlist folder and the sound type.
     */
    private void setAsSound(int index, final int type) {
        String state = Environment.getExternalStorageState();
        if (! Environment.MEDIA_MOUNTED.equals(state)) {
            // No external storage
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
                    Toast.LENGTH_LONG).show();
        } else {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    AudioSource source = audioItem.source;
                    if (source.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // Start the service to fetch the file. If successful, it will update the ringtone.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
    }

    private String getSoundTypeName(int type) {
        // Maps the three RingtoneManager types to their display names; another type throws
        // IllegalArgumentException.
        int id = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    @Override
    protected String getActivityTitleForAnalytics() { return getString(R.string.Audio220215_activity_title); }
    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Builds the control bar and list, restores dialog and status state after a rotation, reads
     * the auto-play request from the launch intent, then either starts a playlist load through the
     * manager, builds the playlist from resource arrays, or waits for a manager job already
     * running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio220215_activity_title);

        // Inflate the music control bar at the bottom
        ViewStub viewStub = findViewById(R.id.music_controls);
        // The control bar comes from a ViewStub; NO_ID keeps the inflated layout's own ids, and
        // the stub is hidden if inflation returns nothing.
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Play, pause, previous, next, shuffle and repeat are all routed to onClick, each only if
        // the layout has it.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        // Previous
        ImageButton btnPrev = findViewById(R.id.prev);
        if (btnPrev != null) {
            btnPrev.setOnClickListener(this);
        }
        // Next
        ImageButton btnNext = findViewById(R.id.next);
        if (btnNext != null) {
            btnNext.setOnClickListener(this);
        }

        // Shuffle
        ImageButton btnShuffle = findViewById(R.id.indicator_shuffle);
        if (btnShuffle != null) {
            btnShuffle.setOnClickListener(this);
        }

        // Repeat
        ImageButton btnRepeat = findViewById(R.id.indicator_repeat);
        if (btnRepeat != null) {
            btnRepeat.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // appId is filled once from AppInfo and later names the app in share text.
        if (appId == -1) {
            appId = AppInfo.getDefaultTextId(this);
        }

        boolean isTrackInfoLoading = false;

        // After a rotation the dialog fields, last stream url, pending fetch item, status text and
        // refresh flags come back from the bundle; a restored pendingItem marks the info fetch as
        // still loading.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            lastHtml = savedInstanceState.getString(BUNDLE_LAST_HTML);
            pendingItem = savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            isTrackInfoLoading = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_POSITION, 0);
            statusText = savedInstanceState.getString(BUNDLE_STATUS);
            // The restored status text is shown at once, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_READY);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_EXPANDABLE);
        }
        // Get the intent request to play if it's passed in.
        boolean fromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // A track number to play once ready, -1 when the extra is absent.
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK, -1);
            fromNotification = intent.getBooleanExtra(AUDIO_SERVICE_FROM_NOTIFICATION, false);
        }
        // Generic auto-play of track 0 is wanted only on a fresh launch that did not come from the
        // notification. Example: after a rotation the bundle is non-null, so it is false; a first
        // launch without the notification extra makes it true.
        autoPlayPending = savedInstanceState == null && !fromNotification;

        // Get the latest playlist
        boolean isCurrent = Audio220215_PlaylistManager.isLoadingOrExpanding(this);
        // With no manager job running the playlist is loaded or built now; otherwise this activity
        // waits for the running job's broadcast.
        if (!isCurrent) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio220215_track_types, R.array.Audio220215_track_files);
            if (playlistExpandable) {
                // needRefresh keeps the refresh entry in the options menu for expandable
                // playlists.
                needRefresh = true;
                // Load with an age limit of one day, unless track info is being shown or loaded.
                long maxAgeMillis = 86400000L; // 24 hours
                if (showingTrackInfo || isTrackInfoLoading) {
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // A non-expandable playlist is built here from the four resource arrays with the
                // stored modes and this class as owner, and shown at once without a manager round
                // trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same storage key is set in expandPlaylist.
                expander.storageKey = "Audio220215/playlist_693459_417767_220215";
                Playlist.PlaylistExpander tracksExpander = expander.loadFromResources(this, R.array.Audio220215_track_files,
                        R.array.Audio220215_track_titles, R.array.Audio220215_track_descriptions,
                        R.array.Audio220215_track_types);
                tracksExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tracksExpander.shuffleMode = getShuffleMode();
                tracksExpander.repeatMode = getRepeatMode();
                tracksExpander.ownerClassName = getClass().getName();
                playlist = tracksExpander.build();
                refreshList();
            }
        } else {
            // A manager job is already running, as after a rotation during a load; on a fresh
            // start the flags are recomputed, otherwise the restored ones are kept.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio220215_track_types, R.array.Audio220215_track_files);
                needRefresh = playlistExpandable;
            }
            // Only disable the refresh action if a manual refresh is happening
            if (Audio220215_PlaylistManager.isExpanding(this)) {
                expandRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the accent color from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Stores the fetch item, stream url, dialog flag and contents, refresh flags and status text;
     * the dialog's scroll offset is read from the live view first so the dialog reopens at the
     * same place.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable(BUNDLE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(BUNDLE_LAST_HTML, lastHtml);
        outState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(BUNDLE_TRACK_INFO_SCROLL_POSITION, trackInfoScrollY);
            }
        }
        // Save the track info so we can restore it later.

        outState.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(BUNDLE_START_PROGRESS_WHEN_READY, progressWhenReady);
        outState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
        outState.putBoolean(BUNDLE_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(BUNDLE_STATUS, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds AudioService once, registers each local receiver once and refreshes the controls;
     * onStop undoes the binding and the registrations, so a start and stop pair leaves nothing
     * registered.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceStarted blocks a second bind while the first has not connected yet.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent bindIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Register a receiver to receive intents from the audio service.
        if (audioServiceReceiver == null) {
            // The three receivers get their broadcasts in-process through the local broadcast
            // manager; each is created only when its field is null, and onStop nulls the fields
            // again.
            IntentFilter filter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Before the connection arrives this shows the idle bar; onServiceConnected refreshes it
        // again.
        updateMusicControls();
    }

    /**
     * Saves the playlist unless the manager is already saving or expanding, cancels the cache
     * sync, unbinds, unregisters the receivers, drops cached view references so they are looked up
     * again, and collapses the refresh progress.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio220215_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound || serviceStarted) {
            // Unbinding is needed even when the connection never arrived, since the bind was
            // requested; both flags are cleared so onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // setTrackTitle and updateMusicControls look these views up again on next use.
        trackTitleView = null;
        seekBar = null;
        collapseRefreshAction();
    }

    @Override
    protected void onRestart() {
        // On return from the background an expandable playlist follows the manager's last status:
        // after an expansion it is expanded again, after a save it is reloaded with a one-day
        // limit, and other statuses change nothing.
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio220215_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled and the service reference and blinker released before
        // the superclass tears the activity down.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (titleBlinker != null) {
            titleBlinker.stop();
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and current track are stored each time the activity leaves the
        // foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Back from the system write-settings screen: with the grant and a stored request the
            // flow continues to the storage step; without the grant the request is dropped.
            case 50: // Returned from the write settings screen
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingPermissionIndex != -1) {
                        // Call the handler and continue
                        handleStoragePermission(pendingRequestCode, pendingPermissionIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingPermissionIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            // The info dialog's view is kept in trackInfoView for onPrepareDialog to fill; OK and
            // cancel clear showingTrackInfo so a rotation does not bring back a closed dialog.
            case TRACK_INFO_DIALOG:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                dialog = builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_PROGRESS:
                // Cancelling the progress dialog cancels the running task and removes the dialog
                // so the next fetch builds a fresh one; with no task set, the cancel only
                // dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel( true );
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list options, keeps or removes the share and refresh items by their flags,
        // and turns refresh into progress when a refresh was requested before the menu existed.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareIconEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            // The refresh item is remembered only while refresh is wanted; once removed,
            // expandRefreshAction has nothing to expand and records the request instead.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                expandRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the submenu entries that match the stored modes each time the menu opens:
        // SEQUENTIAL checks shuffle-off and other shuffle modes check shuffle-on, while repeat
        // checks off for modes other than ONE_TRACK and ALL_TRACKS.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                MenuItem checkedItem = subMenu.findItem(getShuffleMode() == ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int checkedId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        checkedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        checkedId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem checkedItem = subMenu.findItem(checkedId);
                if (checkedItem != null) {
                    checkedItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemIndex = 0; // 1 if the item was handled here
        int itemId = item.getItemId();
        // Repeat choices need a playlist; share, stop, refresh and go-to-current set itemIndex
        // unconditionally. The shuffle choices set the mode but leave itemIndex at 0, so they also
        // reach the superclass.
        switch (itemId) {
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    itemIndex = 1;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    itemIndex = 1;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    itemIndex = 1;
                }
                break;

            case R.id.share:
                String nowPlayingText = "";
                // Share text comes first from the service's now-playing text, skipped when it is
                // the no-track text, plus the playing item's shareable uri; next from the
                // playlist's current item; last from the app name. Example: service text "T" with
                // shareable uri U gives the listening-to text for "T", a space, then U.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0) {
                        if (! trackTitle.equals(getString(R.string.no_track))) {
                            nowPlayingText = getString(R.string.listening_to, trackTitle);
                        }
                    }
                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += playingItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(shareIntent);
                itemIndex = 1;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent audioIntent = new Intent(audioService.getStopAction(), null, Audio220215.this,
                            audioService.getClass());
                    startService(audioIntent);
                }
                itemIndex = 1;
                break;

            case R.id.refresh:
                // The list position is stored first so refreshList can scroll back once the
                // expanded playlist arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                itemIndex = 1;
                break;

            case R.id.goto_current_track:
                // Go-to-current shows the no-current-track toast in every case.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                itemIndex = 1;
                break;

            default:
                break;
        }
        // Handle item selection
        if (itemIndex == 1) {
            return true;
        } else {
            // Items not handled here go to the superclass; false only when it does not handle them
            // either.
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the pause button while this playlist is playing, the play button otherwise.
     * @param playing Boolean true if playing
     */
    private void updatePlayPauseButtons(boolean playing) {
        // Example: the service playing another playlist leaves play visible and pause hidden,
        // because the playing flag alone is not enough.
        boolean isServicePlayingPlaylist = playing && isServicePlayingPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isServicePlayingPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isServicePlayingPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getPlaybackPreferences() {
        // Repeat and shuffle modes live in the named PREFS_NAME file rather than in
        // getPreferences.
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode to the service, the playlist, the indicator and the stored preference,
     * then shows toastText when it is non-empty; commit writes synchronously, so getRepeatMode
     * reads the new value at once.
     */
    private void setRepeatMode(RepeatMode mode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_REPEAT_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Returns the stored mode, OFF when none is stored; the fallbacks to the playlist, the service
     * and OFF apply only when the preferences object is null. A stored name that matches no
     * RepeatMode constant makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode storedMode = null;
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            String name = prefs.getString(PREFS_REPEAT_MODE,
                    RepeatMode.OFF.name());
            storedMode = RepeatMode.valueOf(name);
        }
        if (storedMode == null) {
            if (playlist != null) {
                storedMode = playlist.repeatMode;
            } else if (audioService != null) {
                storedMode = audioService.getRepeatMode();
            } else {
                storedMode = RepeatMode.OFF;
            }
        }
        return storedMode;
    }

    private boolean isServicePlayingPlaylist() {
        // True whenever the service holds this playlist, whatever its playback state, paused and
        // stopped included.
        return audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void setShuffleMode(ShuffleMode mode, String toastText) {
        // The local list gets the mode and is reshuffled when turning shuffle on; switching to
        // SEQUENTIAL changes only the mode field, with no reordering here.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Shuffle the list
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's list is reshuffled only when hasSameOrder reports a different
                    // order from the local list, and unconditionally when there is no local list.
                    if (! servicePlaylist.hasSameOrder(playlist)) {
                        servicePlaylist.shuffle();
                    }
                } else {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREFS_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private ShuffleMode getShuffleMode() {
        // Same lookup as getRepeatMode, with SEQUENTIAL as the default.
        ShuffleMode storedMode = null;
        SharedPreferences prefs = getPlaybackPreferences();
        if (prefs != null) {
            String name = prefs.getString(PREFS_PLAYLIST_MODE,
                    ShuffleMode.SEQUENTIAL.name());
            storedMode = ShuffleMode.valueOf(name);
        }
        if (storedMode == null) {
            if (playlist != null) {
                storedMode = playlist.shuffleMode;
            } else if (audioService != null) {
                storedMode = audioService.getShuffleMode();
            } else {
                storedMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return storedMode;
    }

    private void savePlaybackState() {
        // Stores the first fully visible row, 0 when none is fully visible, and, with a playlist,
        // its playback state name and current index, all in this activity's private preferences.
        if (layoutManager != null) {
            int firstCompletelyVisibleItemPosition =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompletelyVisibleItemPosition == -1) {
                firstCompletelyVisibleItemPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREFS_TRACK_LIST_INDEX, firstCompletelyVisibleItemPosition);
                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_TRACK_NUMBER, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The playlist goes to the manager through its static slot before the SAVE intent starts,
     * since the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.action.SAVE",
                null, this, Audio220215_PlaylistManager.class);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", PREFS_FILENAME);
        Audio220215_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Updates the remote controls in the music control bar.
     */
    private void updateMusicControls() {
        // Looks the seek bar up on each call because onStop clears the reference. With the service
        // holding this playlist it enables seeking, shows duration, position and title, and starts
        // the progress updater while playing; otherwise it resets the bar to idle with the
        // no-track title and redraws the list.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServicePlayingPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing meaningful is shown: no cached title
                    // view, no status text, or the no-track text. playTrack clears trackTitleView
                    // to force this replacement.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Update the time
                    int position = audioService.getCurrentPosition();
                    // A position of -1 shows 0:00 with the seek bar at 0, and a duration of -1
                    // shows 0:00 as the total.
                    String minSec = "0:00";
                    if (position != -1) {
                        seekBar.setProgress(position);
                        minSec = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(minSec);
                    position = audioService.getDuration();
                    if (position != -1) {
                        minSec = TimeFormatter.format(position);
                    } else {
                        minSec = "0:00";
                    }
                    setTotalTimeText(minSec);
                    // Start the progress updater
                    if (audioService.isPlaying()) {
                        // The updater is posted here once per call and keeps itself going while
                        // playback lasts.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // User drags seek the service when it holds this playlist and update the time
                // text; progress set from code is ignored here.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // If we're playing this playlist, we need to seek to the position in the track.
                            if (isServicePlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar arg0) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar arg0) {
                    }

                });
                // Show/hide Play and Pause buttons based on playing state
                boolean playing = audioService.isPlaying();
                updatePlayPauseButtons(playing);
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTitleBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Shuffle indicator
     */
    private void updateShuffleIndicator(ShuffleMode shuffleMode) {
        // Shuffle on tints the current drawable with the accent color without replacing it; off
        // and other modes set the shuffle drawable in the secondary color.
        ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    indicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Repeat indicator
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        // ONE_TRACK uses the repeat-one drawable and ALL_TRACKS the repeat drawable, both tinted
        // with the accent color; OFF and other modes use the repeat drawable in the secondary
        // color.
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int color = secondaryColor;
            switch (repeatMode) {
                case OFF:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    indicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Displays some text in the current time field.
     * @param text The String to display.
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and cached; stopTitleBlink depends on this cache
        // being filled.
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Displays some text in the total time field.
     * @param text The String to display.
     */
    private void setTotalTimeText(String text) {
        if (timeTotalView == null) {
            timeTotalView = findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(text);
        }
    }

    /**
     * Sets the text in the track title field.
     * @param text The String to display.
     */
    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the text can be saved and shown
        // again after a rotation.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Asks the manager service to expand the playlist from the four resource arrays and save it
     * afterwards. A playlist carrying the storage key, origin, modes and owner class is placed in
     * the manager's static slot first, and refresh shows progress until PLAYLIST_EXPANDED or an
     * expanding ERROR collapses it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220215.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio220215_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio220215/playlist_693459_417767_220215";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio220215_PlaylistManager.setCurrentPlaylist(expander.build());
        // Specify the arrays from resources
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio220215_track_files);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio220215_track_titles);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio220215_track_descriptions);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio220215_track_types);
        // Use default filename
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", PREFS_FILENAME);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        expandRefreshAction();
    }

    /**
     * Replaces the refresh action with a progress bar.
     */
    private void expandRefreshAction() {
        // Expands the refresh item into progress when the menu exists; otherwise progressWhenReady
        // asks onCreateOptionsMenu to do it later.
        boolean shouldStartWhenReady;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            shouldStartWhenReady = false;
        } else {
            shouldStartWhenReady = true;
        }
        progressWhenReady = shouldStartWhenReady;
    }

    /**
     * Replaces the progress bar with the refresh action.
     */
    private void collapseRefreshAction() {
        // Collapses the refresh progress if shown and drops any deferred request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            // One Toast is reused, so quick repeated taps replace the text instead of queueing
            // separate toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private void applyToolbarColors(int inputColor) {
        // -1 takes the accent color from the toolbar theme's text color, keeping the old one when
        // no theme attribute is found; another value is used as given. The controls are then
        // tinted: accent for play, pause, previous, next, title and times, secondary for the two
        // indicators.
        if (inputColor == -1) {
            int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            accentColor = inputColor;
        }
        // Set a secondary color that's a blend of the accent color and the toolbar theme.
        secondaryColor = accentColor;

        // With a toolbar theme the secondary color is computed by ThemeUtils from that theme and
        // the accent; without one it stays equal to the accent.
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), accentColor);
        }

        ImageView imageView = findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
        imageView = findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int titleColor) {
        // A bgColor of -1 leaves the bar's background alone; the title color is passed on to
        // applyToolbarColors, where -1 means the theme color.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    private void stopTitleBlink() {
        // Does nothing until setCurrentTimeText has looked up timeCurrentView. The view is forced
        // visible so the time stays shown once blinking stops.
        if (titleBlinker != null && timeCurrentView != null) {
            titleBlinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void playTrack(int index) {
        // Sets the current index, takes the item from the adapter, hands the playlist to the
        // service and sends a PLAY intent with the index. Nothing is sent when there is no
        // adapter, no item at that row or no service, though the playlist's current index has
        // already moved.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(index);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio220215.this,
                    audioService.getClass());
            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing trackTitleView makes the next updateMusicControls replace the title with
            // the new track's text.
            trackTitleView = null;
            // Without a live binding the play intent is also used to bind and the controls refresh
            // in onServiceConnected; with one they refresh now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateMusicControls();
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            // Play resends the playlist and plays its current index, 0 when there is no playlist.
            // Previous and next go through the service when it holds this playlist, and otherwise
            // only move the local current index and redraw the list.
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio220215.this,
                            audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    // A playlist with no current track sends its getCurrentIndex value unchanged.
                    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null,
                            Audio220215.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null,
                            Audio220215.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null,
                            Audio220215.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio220215.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isServicePlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            Audio220215.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null){
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio220215.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF, ONE_TRACK,
                // ALL_TRACKS and back to OFF, each with a toast naming the new state.
                ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == ShuffleMode.SEQUENTIAL) {
                    String toastText = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(ShuffleMode.SHUFFLE, toastText);
                } else {
                    String toastText = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(ShuffleMode.SEQUENTIAL, toastText);
                }
            } else if (id == R.id.indicator_repeat) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        String toastText = getString(R.string.repeating_current_song);
                        setRepeatMode(RepeatMode.ONE_TRACK, toastText);
                        break;

                    case ONE_TRACK:
                        toastText = getString(R.string.repeating_all_songs);
                        setRepeatMode(RepeatMode.ALL_TRACKS, toastText);
                        break;

                    case ALL_TRACKS:
                        toastText = getString(R.string.repeat_is_off);
                        setRepeatMode(RepeatMode.OFF, toastText);
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Hands track info for the item given at construction to showTrackInfo.
     */
    static final class StreamInfoListener implements MetadataFetchTask.TrackInfoListener {
        final Audio220215 owner;
        final AudioItem item;

        StreamInfoListener(Audio220215 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // The result goes through showTrackInfo, which posts the dialog work to the activity's
            // handler.
            this.owner.showTrackInfo(this.item, info);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the stream's url in lastHtml. Other codes leave it unchanged.
            if ((code == -3) || (code == -1))
                this.owner.lastHtml = url;
        }
    }

    /**
     * Receives tag metadata for asset and HTTP items: it removes the progress dialog, clears the
     * fetch state, takes title and description from the item and artist, album and year from the
     * tags, empty when no metadata arrives, then shows the info dialog.
     */
    static final class TagsCallback implements MetadataCallback {
        final Audio220215 owner;
        final AudioItem item;

        TagsCallback(Audio220215 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata metadata) {
            this.owner.removeDialog(DIALOG_PROGRESS);
            this.owner.pendingItem = null;
            this.owner.currentTask = null;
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
            this.owner.showingTrackInfo = true;
            this.owner.trackInfoScrollY = 0;
            // showDialog(TRACK_INFO_DIALOG) fills the dialog from these fields in onPrepareDialog.
            this.owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Used when the asset cannot be opened: it removes the progress dialog and shows the info
     * dialog with the item's title and description only.
     */
    static final class TitleOnlyRunnable implements Runnable {
        final Audio220215 owner;
        final AudioItem item;

        TitleOnlyRunnable(Audio220215 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_PROGRESS);
            this.owner.pendingItem = null;
            this.owner.currentTask = null;
            this.owner.trackInfoScrollY = 0;
            this.owner.trackInfoTitle = this.item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = this.item.description;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(TRACK_INFO_DIALOG);
        }
    }

    /**
     * Posted when the progress dialog had no item to fetch; it removes that dialog and shows an
     * error toast.
     */
    static final class InfoErrorRunnable implements Runnable {
        final Audio220215 owner;

        InfoErrorRunnable(Audio220215 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DIALOG_PROGRESS);
            // Closes dialog 3 first.
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    // Syncs the cache state of each playlist item with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Reconciles the cache entries of the playlist's items with the files on disk and, with a
         * service, with the player state, returning whether anything changed so onPostExecute can
         * redraw the list. This field must be set before execute, since doInBackground reads it
         * first.
         */
        Audio220215 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without a playlist or a connected cache service nothing is checked and the result is
            // false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // storageAvailable is the cache-enabled setting and canDownload the queue setting;
                // with caching off, downloaded entries are reset even when the file exists.
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean canDownload = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, the current item is the empty item,
                    // used only for isSameTrack below.
                    AudioItem currentItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    // A downloaded flag whose file is gone, or whose cache is
                                    // disabled, is cleared.
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An entry in the DOWNLOADED state without the flag gets the
                                    // flag when the file exists, and falls back to NONE otherwise.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // Queued entries start downloading when the queue is enabled and
                                // the item is downloadable and not live; PLAYING or STREAMING
                                // marks left on tracks other than the current one become STOPPED.
                                if (canDownload && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!playingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's entry then mirrors the player, STREAMING or
                            // PLAYING while playing and PAUSED while paused; this runs for
                            // untracked entries too.
                            if (playingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the downloaded flags are reconciled; continue skips
                    // entries that already agree, so they do not set changed.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(url, true);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // The list is redrawn only when the task was not cancelled and something changed.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * File name given to the playlist manager for load, save and expand.
     */
    private static final String PREFS_FILENAME = "Audio220215_playlist.json";
    /**
     * Keys in the PREFS_NAME preferences for the stored repeat and shuffle mode names.
     */
    private static final String PREFS_REPEAT_MODE = "REPEAT_MODE";
    private static final String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";

    /**
     * Managed dialog id for the track info progress dialog, distinct from TRACK_INFO_DIALOG.
     */
    private static final int DIALOG_PROGRESS = 3;
    /**
     * Launch intent extras read in onCreate: the notification flag blocks the generic auto-play,
     * and AUTO_PLAY_TRACK names a track to play once ready.
     */
    public static final String AUDIO_SERVICE_FROM_NOTIFICATION = "fromNotification";
    protected static final String AUTO_PLAY_TRACK = "AutoPlayTrack";

    /**
     * Instance state keys for the info dialog flag, the last stream url and the pending fetch
     * item.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Instance state keys for the deferred refresh progress, the refresh entry flag, the
     * expandable flag and the status text.
     */
    private static final String BUNDLE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS = "StatusText";
    // Context menu groups
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_SHARE = 4;
    private static final int MENU_SET_RINGTONE = 1;
    private static final int MENU_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_SET_ALARM_SOUND = 3;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected with the same row-as-item-id convention
     * as the groups above.
     */
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_FROM_BEGINNING = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_RESET = 18;
    private static final int MENU_DELETE_CACHE = 19;
    // Dialogs
    private static final int TRACK_INFO_DIALOG = 2;
    // Saved track info keys
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_INFO_SCROLL_POSITION = "TrackInfoScrollY";
}
