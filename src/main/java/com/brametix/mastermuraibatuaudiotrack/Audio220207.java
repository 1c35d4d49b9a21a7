/*
 * Shows a playlist of audio tracks and controls their playback through a bound AudioService. The
 * playlist is built straight from string-array resources, or, when those resources are expandable,
 * loaded, expanded and saved by Audio220207_PlaylistManager, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the playback service and registers
 * three local receivers, and onStop undoes both, so broadcast-driven UI updates happen only
 * between those calls. The activity can adopt the service's Playlist instance so both sides see
 * one current index. Shuffle and repeat modes persist in a shared preferences file. Per-track
 * context menu actions set ringtones after permission checks, share text, manage cached downloads
 * and open a track info dialog that background metadata tasks fill through small callback classes
 * writing into package-private fields.
 */
package com.brametix.mastermuraibatuaudiotrack;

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
import android.support.v4.content.LocalBroadcastManager;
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

/**
 * Implements the two PlaylistAdapter listener interfaces, so onItemClick and
 * onCreateItemContextMenu receive a track position. Per-track context menu actions come back
 * through onContextItemSelected with the group id as the action and the item id as that position.
 */
public class Audio220207 extends AndromoActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    /**
     * Ids for the legacy managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog: the finished track info dialog and the progress dialog shown while metadata
     * is fetched.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups; groups 1-3 are also used as permission request codes.
    //
    private static final int RINGTONE_OPTION = 1;
    /**
     * Context menu group ids are compared with MenuItem.getGroupId in onContextItemSelected, so
     * each value must stay unique among the groups handled there.
     */
    private static final int NOTIFICATION_OPTION = 2;
    private static final int ALARM_OPTION = 3;
    private static final int SHARE_OPTION = 4;
    /**
     * Group 6 sits between the ringtone-style groups and the download groups; values 5 and 7 to 10
     * are accepted in onContextItemSelected and consumed with no action.
     */
    private static final int TRACK_INFO_OPTION = 6;
    /**
     * Groups 11 to 19 are handled in onContextItemSelected, where the menu item id is read as the
     * playlist index of the track to act on.
     */
    private static final int DOWNLOAD_OPTION = 11;
    private static final int REQUEST_DOWNLOAD_OPTION = 12;
    private static final int CANCEL_DOWNLOAD_OPTION = 13;
    private static final int PLAY_OPTION = 14;
    private static final int PLAY_TRACK_OPTION = 15;
    private static final int PAUSE_OPTION = 16;
    private static final int STOP_OPTION = 17;
    private static final int RESET_COUNT_OPTION = 18;
    private static final int DELETE_CACHE_FILE_OPTION = 19;

    /**
     * Request code for the system write-settings screen; it lies outside the context menu groups
     * so onActivityResult can tell this result apart from others passing through to the base
     * class.
     */
    private static final int WRITE_SETTINGS_OPTION = 50;

    private static boolean sDefault = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable
     * queries it.
     */
    private static AndromoActivity.ActivityHelper activityHelper = new AndromoActivity.ActivityHelper();

    private int swatchColor;
    private String statusText;
    /**
     * Taken from the service binder on connect and may be null there; onDestroy drops it. Nearly
     * every method checks it for null before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcast;
    /**
     * Background task that reconciles cache states; onStop cancels it and clears the reference.
     */
    private CacheRefreshTask cacheTask;

    // Variables for showing track info.
    //
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog, restored after recreation through the
     * TrackInfoScrollY bundle key and reset to zero each time new info is shown.
     */
    int trackInfoScrollY;
    /**
     * The track info fields below are filled by setTrackInfo or the TagsCallback and
     * TitleOnlyRunnable classes, read by onPrepareDialog, and saved in onSaveInstanceState; an
     * empty or null value hides that section of the dialog.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose track info is being fetched. It is saved under GettingTrackInfo, so after
     * recreation onCreate treats the dialog as active and the fetch can run again; every
     * completion path sets it back to null.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Set by StreamInfoListener.onError and compared by isNewBadHtml; volatile, so a write made on
     * one thread is visible to reads on another.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays describe a playlist that must be expanded by the playlist
     * manager; it gates loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification, and cleared
     * once playback has been considered in onServiceConnected or refreshPlaylistAdapter, so
     * auto-play is tried at most once.
     */
    private boolean autoPlay;
    /**
     * Set while the activity hands over a non-configuration instance and cleared in onPause.
     */
    private boolean retainingConfig;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item whose expanded action view serves as a progress indicator; null when
     * the menu is not created or the refresh item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a refresh animation was requested before the menu existed; onCreateOptionsMenu
     * starts it and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Keeps the refresh item in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean refreshNeeded;
    /**
     * True while the track info dialog is meant to be visible; the dialog's OK and cancel handlers
     * clear it.
     */
    boolean trackInfoShowing;

    private Playlist playlist;
    private AudioCacheListener cacheListener;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * String resource id for the app name used when share text would otherwise be empty; -1 until
     * onCreate fills it from AppInfo.getDefaultTextId.
     */
    int fallbackNameRes = -1;

    /**
     * Carries a ringtone request across a permission dialog or the system settings screen: the
     * context menu group and the track position, with -1 meaning nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart; the intents built in this class still send player
     * type 0.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so each new message updates the same toast.
     */
    private Toast toast = null;
    /**
     * Starting colors for controls and mode icons; applyToolbarTheme replaces them once theme or
     * swatch colors are known.
     */
    private int accentColor = -536870913;
    private int iconColor = -536870913;
    /**
     * serviceBound is set only after the connection callback runs, while serviceStartRequested
     * marks a bind already in flight; checking both in onStart and playTrack keeps a second
     * bindService call from being made before the first connects.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * Feature switches for the track context menu; each is checked both when building the menu and
     * when handling a selection.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareAsAction = true;

    /**
     * Blink phase of the current-time view, flipped on every BlinkTimer tick.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created with the activity, so it posts to the looper of the thread that constructed the
     * activity; showTrackInfo and the metadata error paths post dialog work through it.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. It takes priority over
     * plain auto-play and is reset after one attempt.
     */
    private int autoPlayTrack = -1;

    // Connection to the audio playback service.
    //
    private ServiceConnection playbackConnection = new ServiceConnection() {
        // Runs when bindService succeeds. It adopts or seeds the service's playlist, then decides
        // whether to start auto-play, so the order below matters: the playlist handover must
        // precede the play decision, which compares playlists.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder holds the service through serviceReference, and get() may return null. The
            // checks below on audioService cover that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            // Set before updatePlayerControls so later playTrack calls know no new bind is needed.
            serviceBound = true;

            // updatePlayerControls reads audioService, so it must follow the assignment above;
            // with a null service it falls back to the idle display.
            updatePlayerControls();

            // Resume blinking if this activity's playlist is paused in the service.
            //
            if (audioService != null && isCurrentPlaylistPlaying() &&
                audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
            {
                // The current-time view blinks while paused, so a connection made during a pause
                // restores that cue.
                startTitleBlink();
            }

            if (playlist != null && audioService != null) {
                // A service playlist with items is only adopted when isSamePlaylist matches; a
                // non-empty service playlist from another list is left alone, and this activity
                // keeps its own instance.
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the service's instance of the playlist.
                        //
                        playlist = servicePlaylist;
                        // The same three-step handover appears in several places: index reset to 0
                        // and auto-start turned off, so handing over a playlist does not by itself
                        // start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();

                        if (adapter != null) {
                            // The adapter gets the service's instance too, so rows reflect the
                            // index and state that the service changes.
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it receives this activity's
                    // list without starting playback.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit track from the launching intent wins over plain auto-play. Both
                // flags are cleared so a later reconnect won't start playback again. As in
                // refreshPlaylistAdapter, playback starts only if the service is stopped, or
                // paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Because && binds tighter than ||, this reads as stopped, or paused on a
                // different playlist. Example: service paused on this same playlist gives false ||
                // (true && false) = false, so a paused session of this list is not restarted.
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;  // play only once
                    autoPlay = false;
                }
                else if (autoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }

            // Mode icons are refreshed last because getShuffleMode and getRepeatMode may fall back
            // to the service's values now that it is known.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    // Connection to the audio cache service.
    //
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Unlike the playback connection there is no null check on the weak reference result,
            // so get() returning null here would fail on the next line.
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;
            // Points the cache service at its working file and preloads this activity's own cache
            // file by name.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Audio220207_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // Dropping the listener with the connection keeps no callback target alive after the
            // cache service goes away.
            cacheListener = null;
        }
    };

    // Makes the current time blink while the player is paused.
    //
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick shows or hides the current-time view by the current phase, then flips it, so
        // two ticks make one visible-invisible cycle. It does nothing before the view has been
        // looked up.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    // Updates the seek bar and the current time once a second while playing.
    //
    private Runnable progressUpdater = new Runnable() {
        // Re-posts itself every 1000 ms while the service reports playing, so it stops on its own
        // once playback pauses or stops; updatePlayerControls starts it again.
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getCurrentPosition();

                // A position of -1 means the service has no position, so the text falls back to
                // 0:00 instead of formatting -1.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Audio220207.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item and wraps it in the listening_to string. Example: title
     * Song, artist A, no album, year 1999 gives Song (A, 1999); only an album gives Song (Alb);
     * only a year gives Song (1999). A shareable uri is appended after a space. With no title the
     * uri alone is used, and with neither the result is listening_to with an empty argument, which
     * the SHARE_OPTION handler detects by comparison.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;

            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                // Empty strings count as missing, so an item with artist "" and year 1999 still
                // gets Song (1999).
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";

                    if (hasArtist) {
                        details = details + artist;

                        if (hasAlbum)
                            details = details + ", " + album;

                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum) {
                        if (hasYear)
                            details = details + year;
                    }
                    else {
                        details = details + album;

                        if (hasYear)
                            details = details + ", " + year;
                    }

                    title = details + ")";
                }

                // The space is added only when the title is non-empty, which here it always is
                // because this branch requires a title.
                text = item.hasShareableUri() ?
                    (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of setting a ringtone: asks for external storage write permission when needed,
     * otherwise sets the sound at once. The context menu group doubles as the permission request
     * code, so onRequestPermissionsResult maps the answer back to the ringtone type; the pending
     * fields survive the asynchronous dialog.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, a confirm dialog explains first
            // and only its OK button issues the real request, using the stored code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            // One listener serves both buttons, so the cancel button falls through
                            // to clearing the pending request.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                ActivityCompat.requestPermissions(Audio220207.this,
                                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                    pendingRequestCode);
                                return;
                            }

                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }

            // No rationale is needed, so the system dialog is requested directly; pending state is
            // cleared later in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this,
                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }

        // Permission is already held; groups 1, 2 and 3 map to the three RingtoneManager types and
        // any other code does nothing.
        switch (requestCode) {
            case RINGTONE_OPTION:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_OPTION:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_OPTION:
                setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        // Pending state is cleared on this path too, so a later permission result cannot reuse a
        // finished request.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing a maximum age;
     * the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
            "com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.action.LOAD",
            null, this, Audio220207_PlaylistManager.class);

        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
            "Audio220207_playlist.json");
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);

        startService(intent);
    }

    /**
     * Fills the dialog fields for a live stream from shoutcast metadata. Artist, album and year
     * are blanked because stream info carries none, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;

        // TrackInfo.empty() is compared by identity as the "no metadata" marker. It produces the
        // same result as null.
        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");

            // With a non-empty song title, the dialog title becomes the item title, a blank line,
            // then the song; otherwise only the item title.
            trackTitle = info.getSongTitle().length() > 0 ?
                item.title + separator + separator + info.getSongTitle() : item.title;

            // Each statistic takes its own line; a status of 0 selects the offline text and any
            // other value the online text.
            shoutcastText = new StringBuilder()
                .append(getString(info.status != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline))
                .append(separator)
                .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                .append(separator)
                .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners)))
                .append(separator)
                .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners)))
                .append(separator)
                .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate)))
                .toString();
        }
        else {
            trackTitle = item.title;
            shoutcastText = "";
        }

        trackShoutcast = shoutcastText;
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * Callback target of StreamInfoListener. The task reference and pending item are cleared right
     * away, so the progress dialog's cancel handler and onSaveInstanceState no longer see a
     * running fetch; the dialog work itself is posted to uiHandler.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed rather than dismissed so that the next fetch
                    // creates it again and onPrepareDialog starts a new task.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Only SHUFFLE is tinted with the accent color; SEQUENTIAL and any other value use the plain
     * icon color.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);

        if (button != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = iconColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a shuffle mode to this activity's playlist and to the service's, redraws the icon,
     * persists the mode and optionally shows a toast. Menu selections pass a null message, so they
     * show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // The service copy is shuffled only when hasSameOrder reports an order differing from
            // the activity playlist, or when the activity has no playlist, so a list that already
            // matches is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        // The mode is stored by enum name, and getShuffleMode reads it back with valueOf, which
        // throws for a name that no longer exists, so renaming a constant affects stored values.
        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the new mode is on disk before this returns.
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat icon: the repeat-one drawable for ONE_TRACK, the plain repeat drawable otherwise,
     * with accent tint for ONE_TRACK and ALL_TRACKS and icon tint for OFF.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = iconColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                        .getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the repeat mode to the service first, then the activity playlist, then the icon and
     * preferences; unlike shuffle, the service copy is set through the service rather than on its
     * playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getModePreferences();

        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same listener is attached to both buttons, so callers must check which for
     * BUTTON_POSITIVE; back or outside taps go to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
        DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when playing and the service
     * holds this activity's playlist, so playback of another list leaves the play button here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isCurrentPlaylistPlaying();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and an existing file at the
     * cache path.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 &&
            new File(cacheService.getCachePath(filename)).exists();
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; onPrepareDialog uses it to skip a
     * metadata fetch for the stream last recorded as failing.
     */
    private boolean isNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step for ringtone actions on systems that require write-settings access: after
     * confirmation it opens the system screen for this package, and onActivityResult resumes with
     * the stored group and track.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialog, int which) {
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brametix.mastermuraibatuaudiotrack"));
                        startActivityForResult(intent, WRITE_SETTINGS_OPTION);
                        return;
                    }

                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    // Hands the given playlist to the audio service, keeping the service's
    // current track when the service is playing an equivalent playlist.
    //
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Walk-through: if the service playlist matches the current one, its index is kept as is.
        // If not, and it is a different playlist, this returns without handing anything over. If
        // it is the same list, the new playlist's index is taken from the service's current index
        // when that item is the service's current item, otherwise found by item and then by uri;
        // only a valid index is applied.
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();

            if (audioServicePlaylist != null) {
                Playlist.resetShared();

                if (!audioServicePlaylist.matches(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int index = audioServicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(
                        audioServicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied onto the new playlist so rows drawn from
                // it show the same state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // The handover also runs when the service has no playlist at all.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Colors the player controls. A color of -1 means none was supplied, so the accent comes from
     * the toolbar theme's text color; if the theme attribute is missing the accent keeps its
     * previous value. Mode icons use the theme's secondary text color derived from the accent.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = color;
            }
        }
        else {
            accentColor = color;
        }

        iconColor = accentColor;

        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (themeId != 0) {
            iconColor = ThemeUtils.getSecondaryTextColor(
                ThemeUtils.createThemedContext(this, themeId), accentColor);
        }

        ImageView imageTintView = findViewById(R.id.play);

        if (imageTintView != null) {
            imageTintView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageTintView = findViewById(R.id.pause);

        if (imageTintView != null) {
            imageTintView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageTintView = findViewById(R.id.prev);

        if (imageTintView != null) {
            imageTintView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageTintView = findViewById(R.id.next);

        if (imageTintView != null) {
            imageTintView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageTintView = findViewById(R.id.indicator_shuffle);

        if (imageTintView != null) {
            imageTintView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        imageTintView = findViewById(R.id.indicator_repeat);

        if (imageTintView != null) {
            imageTintView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        textView = findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist, an item at a valid index, not a live
     * stream, and telephony for the ringtone type; the first failing check shows its own toast.
     * When all pass, SetRingtoneService does the work and reports through the broadcasts
     * SetRingtoneReceiver listens for.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;

                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Notification and alarm sounds are allowed without telephony; only the phone
                    // ringtone needs it.
                    if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                    Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this,
            getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)),
            Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Starts a track by index: sets the playlist's current index, hands the playlist to the
     * service and sends the play action with TRACK_INDEX through startService, so playback is not
     * tied to this activity's binding. Nothing is sent when the adapter has no item at that index
     * or the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if ((adapter != null ? adapter.getItem(index) : null) != null &&
            audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());

            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look the view up again.
            titleView = null;

            // Without a live binding, the same intent is bound, and onServiceConnected refreshes
            // the controls instead of the call below.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlayerControls();
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Returns audio_event; its callers discard the result.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name and throws IllegalArgumentException for any
     * other type.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameRes;

        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else {
            nameRes = R.string.alarm_sound;
        }

        return getString(nameRes);
    }

    /**
     * statusText is kept even when the view is missing, so the text is saved in the bundle and
     * restored on recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;

        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts a fresh expansion: publishes a playlist shell carrying the storage key, current modes
     * and owner class through the manager's static current playlist, then sends the resource array
     * ids and asks for the result to be saved. PlaylistManagerReceiver finishes the work on
     * PLAYLIST_EXPANDED and stops the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
            "com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Audio220207_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio220207/playlist_693459_417767_220207";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();

        // The shell must be published before the service is started, because the service works
        // from the manager's current playlist rather than from intent extras.
        Audio220207_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio220207_track_files);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio220207_track_titles);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio220207_track_descriptions);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio220207_track_types);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
            "Audio220207_playlist.json");
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);

        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use or swaps its playlist, restores the scroll position saved
     * in savePlaybackState, then applies the same one-time auto-play rule as onServiceConnected.
     * Without a connected service the auto-play flags stay set for onServiceConnected to use.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_audio220207));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }

                // An explicit track is attempted once even when the service state blocks playback.
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlay) {
                    // With no auto-play requested, nothing else is done here.
                    return;
                }

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }

            autoPlay = false;
        }
    }

    /**
     * Mode preferences live in a named file, kept apart from the activity's private preferences
     * that hold list position and player state; mode 0 is MODE_PRIVATE.
     */
    private SharedPreferences getModePreferences() {
        return getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.AudioActivity", 0);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF. valueOf never returns null, so the
     * fallbacks to the playlist and the service run only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.RepeatMode repeatMode;

        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            repeatMode = null;
        }

        if (repeatMode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }

            if (audioService != null) {
                return audioService.getRepeatMode();
            }

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same lookup as getRepeatMode for shuffle, defaulting to SEQUENTIAL; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences preferences = getModePreferences();
        Playlist.ShuffleMode shuffleMode;

        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            shuffleMode = null;
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Stores the first fully visible row, with -1 (no such row) saved as 0, plus the playlist's
     * state and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Despite the name, this is true whenever the service holds the same playlist, whether it is
     * playing, paused or stopped.
     */
    private boolean isCurrentPlaylistPlaying() {
        return audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before Android M the write-settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing telephony manager counts as having phone service; only PHONE_TYPE_NONE rules it
     * out.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
            (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null ||
            telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Expanding the refresh item's action view serves as the busy indicator. When the menu does
     * not exist yet, progressPending defers the start to onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            // The menu isn't ready yet; start once it is created.
            pending = true;
        }

        progressPending = pending;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * Clears the pending flag too, so a later menu creation does not restart a finished animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Redraws the player from the service. The seek bar is looked up on every call because onStop
     * clears it. With the service on this playlist, duration, position and title are shown and the
     * seek listener is attached; otherwise the controls reset to an idle no_track state and the
     * list is redrawn.
     */
    private void updatePlayerControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown, so text already
                    // set by NOW_PLAYING_TEXT_CHANGED broadcasts is not overwritten on every
                    // refresh.
                    if (titleView == null || statusText == null ||
                        statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    String positionText;

                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }

                    setCurrentTimeText(positionText);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        // Starts the once-a-second updater, which keeps rescheduling itself while
                        // playing.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        // Only drags by the user seek; progress set by code reports fromUser false
                        // and is ignored. The time label follows the thumb even when no seek is
                        // sent.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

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

    /**
     * Hands the current playlist to the manager through its static slot and asks it to save to the
     * playlist file; the slot must be set before the service runs.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
            "com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.action.SAVE",
            null, this, Audio220207_PlaylistManager.class);

        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
            "Audio220207_playlist.json");

        Audio220207_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * The blinking is driven by the BlinkTimer field; see blinkController.
     */
    private void startTitleBlink() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Stopping also forces the time view visible, since the blink may have left it hidden.
     */
    private void stopTitleBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both mode icons from the effective modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onItemClick(int position) {
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(TRACK_INFO_OPTION, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the feature switch and telephony, matching the check
            // in setRingtoneFromItem.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(RINGTONE_OPTION, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(NOTIFICATION_OPTION, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(ALARM_OPTION, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(SHARE_OPTION, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        // Title and type used by the base class for analytics.
        return getString(R.string.Audio220207_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Up navigation to a parent depends on the shared helper's reachability check.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == WRITE_SETTINGS_OPTION) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        // The base class still gets every result, including this one.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null)
            return;

        switch (view.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // Play hands over the playlist and starts from its current index, or index 0
                    // without a playlist, via startService.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    // Use startService() so playback continues after this activity unbinds.
                    //
                    Intent audioServiceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());

                    audioServiceIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                    audioServiceIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

                    startService(audioServiceIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                break;

            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
                }
                else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.indicator_shuffle:
                // The shuffle button toggles between the two modes and announces the result with a
                // toast.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
                break;

            case R.id.indicator_repeat:
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. Example:
                // from ONE_TRACK a tap sets ALL_TRACKS and shows the repeating_all_songs message.
                Playlist.RepeatMode repeatMode = getRepeatMode();

                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();

        // Track info only records the item and shows the progress dialog; onPrepareDialog chooses
        // and starts the metadata task.
        if (groupId == TRACK_INFO_OPTION) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);

                if (trackItem != null) {
                    trackItem.source.isLiveStream();
                    pendingItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }

            return true;
        }

        Intent intent = null;

        // Ringtone-style groups check write-settings access first; without it the system screen is
        // opened and the request resumes in onActivityResult.
        switch (groupId) {
            case RINGTONE_OPTION:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(RINGTONE_OPTION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_OPTION, itemId);
                    }
                }
                return true;

            case NOTIFICATION_OPTION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(NOTIFICATION_OPTION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_OPTION, itemId);
                    }
                }
                return true;

            case ALARM_OPTION:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALARM_OPTION, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_OPTION, itemId);
                    }
                }
                return true;

            case SHARE_OPTION:
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);

                        if (trackItem != null) {
                            String msg = buildNowPlayingText(trackItem);
                            // When the built text has no track details, the app name fills the
                            // listening_to message instead.
                            String text = msg.equals(getString(R.string.listening_to, "")) ?
                                getString(R.string.listening_to,
                                    AppInfo.getAppName(this, fallbackNameRes)) : msg;

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            case DOWNLOAD_OPTION:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    // Download and play: a play intent for this track is wrapped in a
                    // PendingIntent that the cache layer fires once the file is ready. Each
                    // PendingIntent gets a fresh request code from IdGenerator, because
                    // PendingIntents matching on request code and intent would be reused, ignoring
                    // new extras.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;

                        intent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.PLAY",
                            null, this, AudioService.class);

                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", itemId);
                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_ID",
                                currentPlaylist.playlistId);
                        }

                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio220207_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TITLE", title);
                        }

                        // Lets the audio service reload the playlist if it isn't loaded.
                        //
                        Intent intentPlaylistLoad = Audio220207_PlaylistManager.createLoadIntent(
                            this, "Audio220207_playlist.json");

                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, IdGenerator.nextId(), intentPlaylistLoad, 0));

                        PendingIntent firstIntent = PendingIntent.getService(this,
                            requestCode, intent, 0);

                        if (firstIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }

                        if (cacheService != null) {
                            // With a bound cache service the download is requested directly;
                            // otherwise the same request goes out as a DOWNLOAD intent carrying
                            // the autoplay PendingIntent.
                            cacheService.download(trackItem.uri,
                                /* preload= */ false, /* playWhenLoaded= */ true, firstIntent);
                        }
                        else {
                            Intent intentCacheDownload = new Intent(
                                "com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            intentCacheDownload.putExtra(
                                "com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", trackItem.uri);
                            intentCacheDownload.putExtra(
                                "com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", true);
                            intentCacheDownload.putExtra(
                                "com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT", firstIntent);

                            startService(intentCacheDownload);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case REQUEST_DOWNLOAD_OPTION:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    // Download only: same eligibility as above, but autoplay is false and no
                    // PendingIntent is built.
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(trackItem.uri);
                        }
                        else {
                            Intent intentCacheDownload = new Intent(
                                "com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);

                            intentCacheDownload.putExtra(
                                "com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", trackItem.uri);
                            intentCacheDownload.putExtra(
                                "com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);

                            startService(intentCacheDownload);
                        }
                    }
                }
                return true;

            case CANCEL_DOWNLOAD_OPTION:
                // Cancelling needs a bound cache service; there is no intent fallback.
                if (playlist != null && cacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null) {
                        cacheService.cancelDownload(trackItem.uri);
                    }
                }
                return true;

            case PLAY_OPTION:
            case PLAY_TRACK_OPTION:
                playTrack(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case PAUSE_OPTION:
                // Pause and stop act only when the service holds this playlist and the row is its
                // current track, so long-pressing another row cannot stop what is playing.
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass()));
                }
                return true;

            case STOP_OPTION:
                if (audioService != null && playlist != null &&
                    playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }
                return true;

            case RESET_COUNT_OPTION:
                // Resets the saved playback progress to 0. For the track currently in the service
                // it also seeks to 0; for other tracks this needs the cache service. The list is
                // redrawn only if something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);

                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(itemId), 0);
                        }

                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUriAt(itemId), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case DELETE_CACHE_FILE_OPTION:
                // Deletes the cached file for the track, directly or through a DELETE intent when
                // the cache service is not bound.
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);

                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(trackItem.uri);
                        }
                        else {
                            Intent intentCacheDelete = new Intent(
                                "com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);

                            intentCacheDelete.putExtra(
                                "com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", trackItem.uri);

                            startService(intentCacheDelete);
                        }
                    }
                }
                return true;

            case 5:
            case 7:
            case 8:
            case 9:
            case 10:
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio220207_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the inflated layout's own id, so music_controls can still be found later
            // in onToolbarSwatchReady.
            stub.setInflatedId(View.NO_ID);

            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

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

        ImageButton prevButton = findViewById(R.id.prev);

        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler);
        // Rows do not change the list's size, which lets RecyclerView skip relayout of the list
        // itself on item changes.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackNameRes == -1)
            fallbackNameRes = AppInfo.getDefaultTextId(this);

        boolean trackInfoActive;

        if (bundle != null) {
            // Restore the track info dialog state and the status text.
            //
            trackInfoActive = bundle.getBoolean("ShowingTrackInfo");
            trackInfoShowing = trackInfoActive;

            lastBadHtml = bundle.getString("LastBad7Html");

            pendingItem = bundle.getParcelable("GettingTrackInfo");

            if (pendingItem != null)
                trackInfoActive = true;

            trackTitle = bundle.getString("TrackInfoTitle");
            trackAlbum = bundle.getString("TrackInfoAlbum");
            trackArtist = bundle.getString("TrackInfoArtist");
            trackYear = bundle.getString("TrackInfoYear");
            trackShoutcast = bundle.getString("TrackInfoShoutcast");
            trackDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            statusText = bundle.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoActive = false;
        }

        Intent intent = getIntent();
        boolean fromNotification;

        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        else {
            fromNotification = false;
        }

        // Do not auto-play when started from a notification.
        //
        autoPlay = (bundle == null && !fromNotification);

        // When the manager is not already loading or expanding, this activity starts the work
        // itself: expandable resources go through the manager, others are built synchronously from
        // resources and shown at once.
        if (!Audio220207_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Audio220207_track_types, R.array.Audio220207_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is one day; 0 is passed instead while track info is active.
                loadPlaylist(!trackInfoShowing && !trackInfoActive ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio220207/playlist_693459_417767_220207";

                Playlist.PlaylistExpander resourceBuilder = builder.loadFromResources(this,
                    R.array.Audio220207_track_files,
                    R.array.Audio220207_track_titles,
                    R.array.Audio220207_track_descriptions,
                    R.array.Audio220207_track_types);

                resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();

                refreshPlaylistAdapter();
            }
        }
        else {
            // The manager is busy. On a fresh launch the expandable flags are recomputed so the
            // refresh action appears, and a running expansion shows the busy indicator.
            if (bundle == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio220207_track_types, R.array.Audio220207_track_files);
            }

            if (Audio220207_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display =
            ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            displayRotation = display.getRotation();

        // -1 asks applyToolbarTheme to use the toolbar theme's colors until a swatch arrives.
        applyToolbarTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            trackInfoShowing = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            trackInfoShowing = false;
                        }
                    })
                    .create();

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog cancels the fetch and removes the dialog
                        // so the next request creates it afresh; with no task yet, cancel only
                        // closes it.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);

                            trackInfoTask = null;
                            pendingItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        }
        else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument menu helper.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad once the base class reports a delayed ad load.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingItem = null;
        audioService = null;

        if (blinkController != null) {
            blinkController.stop();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Saving the scroll position first lets refreshPlaylistAdapter restore it once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                // Share text prefers the service's now-playing text plus its item's uri, then the
                // playlist's current item, and finally the app name when nothing else is
                // available.
                String msg = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track)))
                    {
                        msg = getString(R.string.listening_to, title);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();

                    if (trackItem != null && trackItem.hasShareableUri()) {
                        if (msg.length() > 0)
                            msg += " ";

                        msg += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = buildNowPlayingText(playlist.getCurrentItem());
                }

                String text = msg.length() == 0 ?
                    getString(R.string.listening_to, AppInfo.getAppName(this, fallbackNameRes)) : msg;

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);

                startActivity(intent);

                handled = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
                }

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the dialog is flagged as showing and its view was
                // inflated.
                if (!trackInfoShowing || trackInfoView == null)
                    return;

                TextView textView =
                    trackInfoView.findViewById(R.id.title_text);

                if (textView != null) {
                    textView.setText(trackTitle != null && trackTitle.length() > 0 ?
                        trackTitle : getString(R.string.track_has_no_title));
                }

                View view = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackArtist == null || trackArtist.length() <= 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackAlbum == null || trackAlbum.length() <= 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackYear == null || trackYear.length() <= 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackShoutcast == null || trackShoutcast.length() <= 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                view = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackDescription == null || trackDescription.length() <= 0) {
                    if (view != null)
                        view.setVisibility(View.GONE);

                    if (lineView != null)
                        lineView.setVisibility(View.GONE);

                    if (textView != null)
                        textView.setVisibility(View.GONE);
                }
                else {
                    if (view != null)
                        view.setVisibility(View.VISIBLE);

                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (textView != null) {
                        textView.setText(trackDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position.
                        //
                        final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has laid out its
                            // content; it is only restored when a description is shown.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }

                break;

            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = pendingItem;

                if (item != null) {
                    if (item.source.isLiveStream()) {
                        // A stream whose uri equals lastBadHtml skips the network fetch and shows
                        // the dialog with empty stream info.
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;

                            MetadataFetchTask.TrackInfoListener requestor =
                                new StreamInfoListener(this, item);

                            MetadataFetchTask theTask = new MetadataFetchTask(requestor);
                            trackInfoTask = theTask;
                            theTask.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, TrackInfo.empty());
                        return;
                    }

                    pendingItem = item;

                    MetadataCallback requestor = new TagsCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask theTask = new AssetMetadataTask(requestor);
                        trackInfoTask = theTask;

                        try {
                            String uri = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // Asset path: the playlist folder joined with a slash, unless the
                            // folder is null or empty. Example: folder music and uri a.mp3 give
                            // music/a.mp3; an empty folder gives a.mp3.
                            String path = folder != null && !"".equals(folder) ?
                                folder + "/" + uri : uri;

                            theTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingItem = null;

                            if (uiHandler != null) {
                                uiHandler.post(new TitleOnlyRunnable(this, item));
                            }

                            return;
                        }
                    }

                    HttpMetadataTask theTask = new HttpMetadataTask(requestor);
                    trackInfoTask = theTask;
                    theTask.execute(new String[]{item.uri});
                    return;
                }

                // The item is not available.
                //
                if (uiHandler != null) {
                    uiHandler.post(new InfoErrorRunnable(this));
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Check the currently selected shuffle and repeat modes.
        //
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                int shuffleId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
                    R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                MenuItem shuffleItem = submenu.findItem(shuffleId);

                if (shuffleItem != null)
                    shuffleItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null) {
            SubMenu submenu = item.getSubMenu();

            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatId = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem repeatItem = submenu.findItem(repeatId);

                if (repeatItem != null)
                    repeatItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        switch (requestCode) {
            case RINGTONE_OPTION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_OPTION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_OPTION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus savePlaylistStatus = Audio220207_PlaylistManager.readStatus(this);

            if (savePlaylistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }

            if (savePlaylistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);  // 1 day in milliseconds
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        if (pendingItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingItem);

        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", trackInfoShowing);

        if (trackInfoShowing && trackInfoView != null) {
            View infoView = trackInfoView.findViewById(R.id.scrollview);

            if (infoView != null) {
                trackInfoScrollY = infoView.getScrollY();

                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackTitle);
        bundle.putString("TrackInfoAlbum", trackAlbum);
        bundle.putString("TrackInfoArtist", trackArtist);
        bundle.putString("TrackInfoYear", trackYear);
        bundle.putString("TrackInfoShoutcast", trackShoutcast);
        bundle.putString("TrackInfoDescription", trackDescription);

        bundle.putBoolean("StartProgressWhenActionReady", progressPending);
        bundle.putBoolean("NeedRefreshAction", refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

        bundle.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;

            Intent i = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.START",
                null, this, AudioService.class);

            // The bind intent uses the START action and player type 0; the receivers below update
            // the UI until onStop unregisters them.
            i.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

            bindService(i, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null) {
                localBroadcast.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET");

            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                localBroadcast.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                "com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_LOADED");

            intentFilter.addAction(
                "com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                localBroadcast.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // Draws the controls now, even before the service connects; onServiceConnected redraws
        // them later.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio220207_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in flight is unbound too, which also cancels its pending connection.
        if (serviceBound || serviceStartRequested) {
            unbindService(playbackConnection);

            serviceBound = false;
            serviceStartRequested = false;
        }

        if (audioReceiver != null) {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int color) {
        if (swatch != -1) {
            swatchColor = swatch;

            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyToolbarTheme(color);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Applies manager results. For a loaded or expanded list, whether the service should
         * receive it is decided before the playlist field changes, since the test compares the
         * service list with the old one; saved modes are then reapplied to the new list before it
         * is synced and shown.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                boolean updateService = true;

                // The service gets the new list when it has no playlist or holds the same one; a
                // service busy with a different list keeps it.
                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio220207_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    // A freshly loaded list is written back at once, which refreshes the saved
                    // file.
                    savePlaylist();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlayerControls();

                    if (audioService != null && isCurrentPlaylistPlaying() &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Nothing usable was loaded, so the list is rebuilt from resources through the
                // manager.
                expandPlaylist();
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean updateService = true;

                if (audioService == null ||
                    audioService.getPlaylist() != null &&
                    !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist expandedPlaylist = Audio220207_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistAdapter();
                    updateModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220207.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String statusString = intent.getStringExtra(
                    "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // The status string is parsed with valueOf, so only names of PlaylistStatus
                    // constants are accepted; only an expansion error changes the UI by stopping
                    // the busy indicator.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);

                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Mirrors the service's broadcasts into the player UI. Every broadcast is ignored while
         * the service holds a different playlist, so another screen's playback never changes this
         * one.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Ignore broadcasts while the service is playing another playlist.
            //
            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED".equals(action)) {
                String stateString =
                    intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.STATE");

                intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

                // Preparing and Playing show the pause button and stop blinking; Paused shows play
                // and starts blinking; Stopped resets progress and blanks the title unless it is
                // already no_track.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);
                        stopTitleBlink();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);
                        stopTitleBlink();

                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                // Update the track icons to reflect the new state.
                //
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                // Every state change redraws the rows, since each row shows the playback state.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekbarPosition = intent.getIntExtra(
                        "com.brametix.mastermuraibatuaudiotrack.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekbarPosition);

                    setCurrentTimeText(TimeFormatter.format(seekbarPosition));
                }
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra(
                    "com.brametix.mastermuraibatuaudiotrack.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and a title other than no_track is shown, so stale text does not return
                // after a stop.
                if (text != null && text.length() != 0) {
                    if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track)))
                    {
                        text = "";
                    }
                }
                else {
                    text = getString(R.string.no_track);
                }

                setTrackTitle(text);
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR".equals(action)) {
                String text = intent.getStringExtra(
                    "com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");

                if (text != null)
                    setTrackTitle(text);
            }
        }
    }

    /**
     * Static nested listener holding an explicit activity reference; a successful fetch goes to
     * showTrackInfo, while an error only records the html value and shows nothing.
     */
    static final class StreamInfoListener implements MetadataFetchTask.TrackInfoListener {
        final Audio220207 audio;
        final AudioItem item;

        StreamInfoListener(Audio220207 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            audio.showTrackInfo(item, trackInfo);
        }

        @Override
        public final void onError(String html, int error) {
            // Only error codes -3 and -1 keep the stream's url in lastBadHtml. Other codes drop it.
            if (error == -3 || error == -1) {
                audio.lastBadHtml = html;
            }
        }
    }

    /**
     * Fills the dialog from file tags: title and description from the item, artist, album and year
     * from the metadata, or empty strings when none came back. It then clears the fetch state and
     * shows the dialog.
     */
    static final class TagsCallback implements MetadataCallback {
        final Audio220207 audio;
        final AudioItem item;

        TagsCallback(Audio220207 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata trackMetadata) {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            audio.trackInfoTask = null; audio.pendingItem = null;
            audio.trackTitle = item.title;
            if (trackMetadata != null) {
                audio.trackArtist = trackMetadata.artist;
                audio.trackAlbum = trackMetadata.album;
                audio.trackYear = trackMetadata.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.trackInfoShowing = true;
            audio.invalidateOptionsMenu();
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Fallback when an asset cannot be opened: shows the dialog with the item's title and
     * description and all tag fields empty.
     */
    static final class TitleOnlyRunnable implements Runnable {
        final Audio220207 audio;
        final AudioItem item;

        TitleOnlyRunnable(Audio220207 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            audio.trackInfoTask = null; audio.pendingItem = null;
            audio.invalidateOptionsMenu();
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.trackInfoScrollY = 0;
            audio.trackInfoShowing = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Used when no item was pending: closes the progress dialog and reports that track info could
     * not be loaded.
     */
    static final class InfoErrorRunnable implements Runnable {
        final Audio220207 audio;

        InfoErrorRunnable(Audio220207 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    // Brings the cache states of the playlist's tracks in line with the cached
    // files and the player's state.
    //
    final class CacheRefreshTask extends AsyncTask<Object, Object, Object> {
        /**
         * The activity whose playlist and services the task reads; it is read in both
         * doInBackground and onPostExecute.
         */
        Audio220207 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean updated = false;

            if (currentPlaylist != null && activity.cacheService != null) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean queueEnabled = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean playlistSame =
                        activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

                    // AudioItem.empty() stands in when the service plays another list, so no row
                    // counts as the current track.
                    AudioItem currentItem = playlistSame ?
                        activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();

                    // Checking isCancelled in the loop condition lets onStop's cancel end the scan
                    // between rows.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem == null)
                            continue;

                        String itemUri = trackItem.uri;
                        boolean currentTrack = trackItem.isSameTrack(currentItem);

                        if (activity.cacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                            if (cacheItem.downloaded) {
                                if (!(cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.cacheService.setDownloaded(itemUri, /* downloaded= */ false);
                                    updated = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(itemUri, /* downloaded= */ true);
                                }
                                else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }

                                updated = true;
                            }

                            CacheItem.CacheState itemState = cacheItem.state;

                            if (queueEnabled && itemState == CacheItem.CacheState.QUEUED) {
                                if (trackItem.isDownloadable() && !trackItem.source.isLiveStream()) {
                                    activity.cacheService.downloadFile(trackItem.uri);
                                }
                            }
                            else if ((itemState == CacheItem.CacheState.PLAYING ||
                                itemState == CacheItem.CacheState.STREAMING) &&
                                (!playlistSame || !currentTrack))
                            {
                                activity.cacheService.setStatus(itemUri, CacheItem.CacheState.STOPPED);
                                updated = true;
                            }
                        }

                        if (playlistSame && currentTrack) {
                            CacheItem.CacheState playerState;

                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    playerState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    playerState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                // A stopped player leaves the current row's state unchanged.
                                if (!activity.audioService.isPaused())
                                    continue;

                                playerState = CacheItem.CacheState.PAUSED;
                            }

                            activity.cacheService.setStatus(itemUri, playerState);
                            updated = true;
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; player states are not touched.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem trackItem = activity.playlist.getItem(i);

                        if (trackItem == null)
                            continue;

                        String itemUri = trackItem.uri;

                        if (activity.cacheService.isTracked(itemUri)) {
                            CacheItem cacheItem = activity.cacheService.getCacheItem(itemUri);

                            if (cacheItem.downloaded) {
                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;

                                activity.cacheService.setDownloaded(itemUri, /* downloaded= */ false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;

                                if (cacheEnabled && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.cacheService.setDownloaded(itemUri, /* downloaded= */ true);
                                }
                                else {
                                    activity.cacheService.setStatus(itemUri, CacheItem.CacheState.NONE);
                                }
                            }

                            updated = true;
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {
            Boolean updated = (Boolean) object;

            if (!isCancelled() && updated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
