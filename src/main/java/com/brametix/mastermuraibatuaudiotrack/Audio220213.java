/*
 * Runs a music player screen that lists a playlist in a RecyclerView, drives a bound AudioService
 * through start-service intents, and mirrors the service's state in the play, pause, seek, shuffle
 * and repeat controls. The playlist is either built at once from resource arrays or, when
 * expandable, obtained from Audio220213_PlaylistManager, which loads, expands and saves it and
 * answers through local broadcasts handled by PlaylistManagerReceiver. The audio binding and the
 * three local receivers are set up in onStart and released in onStop. Long-pressing a track opens
 * a context menu for track info, sharing, and setting the track as ringtone, notification or alarm
 * sound behind a WRITE_SETTINGS and storage permission chain. Shuffle and repeat choices are
 * stored in shared preferences and copied onto both the activity's playlist and the service's.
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

/**
 * The activity is its own click listener for the player buttons and the PlaylistAdapter's
 * item-click and context-menu listener, so taps on controls, taps on rows and long presses on rows
 * all arrive at methods of this class.
 */
public class Audio220213 extends AndromoActivity
    implements android.view.View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Base id for context menu groups; each action uses the base plus an offset. With base 1,
     * ringtone is group 1, notification 2, alarm 3, share 4, track info 6, and the download and
     * playback actions use groups 11 to 19. The item id of each entry carries the track position
     * instead of an action.
     */
    private static final int FIRST_CONTEXT_MENU_GROUP = 1;
    /**
     * Managed dialog ids given to showDialog and removeDialog. Id 2 is the track info dialog,
     * created once in onCreateDialog and refilled from the trackInfo fields in onPrepareDialog
     * each time it is shown.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Id of the indeterminate progress dialog; preparing it in onPrepareDialog is what starts the
     * metadata fetch, so showing this dialog is the trigger for the whole track info flow.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Request code for the system write-settings screen. onActivityResult matches on it and then
     * checks the permission again instead of reading the result code.
     */
    private static final int SET_SOUND_PERMISSION_REQUEST_CODE = 50;

    /** Index of artwork in use */
    int artworkIndex = -1;
    /** An action is waiting for the WRITE_SETTINGS permission */
    private int pendingSoundType = -1;
    /** If pendingSoundType is not -1, this is the index of the track */
    private int pendingTrackIndex = -1;

    /**
     * Refreshed from PodcastPreferences in each onStart; the play and start intents built in this
     * class pass player type 0 explicitly.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /** A Toast object that can be reused to show information to the user */
    private Toast toast = null;

    /**
     * Tint for active controls. applyThemeColor replaces it with the toolbar theme's text color or
     * the swatch text color; this starting value survives only when neither is available.
     */
    private int activeColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators when off; applyThemeColor sets it to the theme's
     * secondary text color, or equal to activeColor when no toolbar theme attribute is found.
     */
    private int inactiveColor = 0xdfffffff;
    /**
     * Last toolbar background from onToolbarSwatchReady; it is also painted behind the music
     * controls so they match the toolbar.
     */
    private int toolbarColor;

    /**
     * audioBound turns true only in onServiceConnected, while audioBindRequested marks a
     * bindService call that may not have connected yet. Either flag makes onStop unbind, and
     * together they keep onStart and playTrackAt from binding a second time.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;

    /**
     * Set in onCreate only for a fresh launch that did not come from a notification; cleared once
     * autoplay has been considered, in refreshPlaylistView or onServiceConnected, so a later
     * refresh does not start playback again.
     */
    private boolean autoPlayOnStart;
    /**
     * Track index from the AutoPlayTrack launch extra, -1 when absent. It is reset to -1 by
     * whichever of refreshPlaylistView and onServiceConnected first has both a playlist and a
     * service, whether or not playback was actually started.
     */
    private int autoPlayTrack = -1;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause sets it back to
     * false.
     */
    private boolean retainedForConfigChange;
    /**
     * Last text put in the title view. It is saved in the instance state so a recreated activity
     * shows the same title before the service reconnects, and it is compared with the no-track
     * string to decide whether the title may be overwritten.
     */
    private String statusText;

    /**
     * Values shown by the track info dialog. They are filled before showDialog(DIALOG_TRACK_INFO)
     * and read in onPrepareDialog, where a null or empty value hides its row; all of them survive
     * recreation through the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Vertical scroll offset of the dialog's ScrollView, captured in onSaveInstanceState and
     * reapplied after layout in onPrepareDialog; every newly fetched track resets it to 0 so its
     * dialog opens at the top.
     */
    int trackInfoScrollY;

    /**
     * Track whose info is being fetched; non-null means the progress dialog is pending. It is
     * parcelled into the instance state so a recreated activity treats the track info as pending.
     */
    AudioItem gettingTrackItem;
    /**
     * The running fetch, kept so the progress dialog's cancel listener and onDestroy can cancel
     * it; callbacks set it back to null when they finish.
     */
    TrackInfoTask metadataTask;
    /**
     * True while the track info dialog should be visible; its OK button and cancel listener clear
     * it, and onPrepareDialog fills rows only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * URL recorded by StreamInfoListener.onError for error codes -1 and -3. A live stream with
     * this same URL skips the fetch and opens an info dialog holding only its title.
     */
    volatile String lastBadHtml;

    /**
     * Content view of the track info dialog, inflated once in onCreateDialog and searched for rows
     * in onPrepareDialog and for its scroll offset in onSaveInstanceState.
     */
    private View dialogView;

    /**
     * Switches for the context menu actions; each is checked when the menu is built and again when
     * an entry is selected, so turning one off disables both the entry and its handling.
     */
    private boolean allowRingtone = true;
    private boolean allowNotification = true;
    private boolean allowAlarm = true;
    private boolean allowShare = true;

    /**
     * When true the share action is forced onto the toolbar with its icon; when false it is
     * removed from the options menu.
     */
    private boolean showShareAction = true;

    /**
     * Service instance taken from the binder in onServiceConnected and cleared in onDestroy; the
     * playback actions in this class check it and do nothing while it is null.
     */
    private AudioService audioService;
    /**
     * The playlist shown by the list. It is replaced when the PlaylistManager reports a load or
     * expansion, and after onServiceConnected it can be the very same object the service holds.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Views looked up lazily. onStop sets seekBar and titleView to null, which ends the
     * progressUpdater loop and makes the next refresh look them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Local broadcast receivers registered in onStart and unregistered in onStop; a non-null field
     * means the receiver is currently registered with broadcastManager.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Phase of the blink; each tick shows the time view when true, hides it when false, then flips
     * the value.
     */
    private boolean titleVisible = false;

    /** Blinks the current time while playback is paused */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Nothing happens until the time view has been looked up; once it has, successive
            // ticks alternate between visible and invisible.
            if (currentTimeView != null) {
                if (titleVisible) {
                    currentTimeView.setVisibility(android.view.View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(android.view.View.INVISIBLE);
                }
                titleVisible = !titleVisible;
            }
        }
    });

    /**
     * Created with the activity on the main thread, so work posted to it runs on the main thread;
     * the track info results and dialog removals are routed through it.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation cached in onCreate; stays -1 if no display is returned.
     */
    private int lastRotation = -1;

    /**
     * Refresh action from the options menu; null before onCreateOptionsMenu runs or when the
     * playlist is not expandable. startRefreshAnimation relies on startProgressWhenReady while it
     * is null.
     */
    private MenuItem refreshItem;

    /**
     * startProgressWhenReady holds a spinner start until the menu exists; needRefreshAction keeps
     * the refresh entry in the menu and is set only for expandable playlists. Both are saved in
     * the instance state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private static boolean enabled = true;

    /**
     * Shared helper consulted by isParentReachable.
     */
    private static AndromoActivity.ActivityHelper reachabilityHelper = new AndromoActivity.ActivityHelper();

    /**
     * True when the resource arrays describe a playlist that the PlaylistManager must expand; it
     * decides whether onRestart reloads or re-expands and whether onStop saves the playlist.
     */
    private boolean playlistExpandable;

    /**
     * Cache service set by cacheServiceConnection. Download, cancel and delete actions use it
     * directly when set, and the download and delete actions otherwise start AudioCacheService
     * with an intent.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioCacheListener cacheListener;

    /**
     * Background reconciliation of cache records; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Called by PlaylistAdapter when an item in the list is clicked.
     *
     * @param position the adapter position of the item being clicked
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored rather than
        // played.
        if (position < 0) return;

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Build the context menu when an item in the list is long-pressed.
     *
     * @param menu the ContextMenu being built
     * @param position the adapter position of the item being long-pressed
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // A missing playlist or invalid position adds no entries and no header, so the menu is
        // left empty.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Use title in header
            menu.setHeaderTitle(item.title);

            // Add track info item
            menu.add(FIRST_CONTEXT_MENU_GROUP + 5, position, 0, R.string.audio_context_menu_track_info);
        }
        else {
            // No item? Use default title in header
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add ringtone item if devices has telephony (like a phone),
        // and app settings allow it
        if (allowRingtone && hasTelephony()) {
            menu.add(FIRST_CONTEXT_MENU_GROUP + 0, position, 0, R.string.audio_context_menu_ringtone);
        }

        // Add notification sound item if app settings allow it
        if (allowNotification) {
            menu.add(FIRST_CONTEXT_MENU_GROUP + 1, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // Add alarm item if app settings allow it
        if (allowAlarm) {
            menu.add(FIRST_CONTEXT_MENU_GROUP + 2, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Add share item if app settings allow it
        if (allowShare) {
            menu.add(FIRST_CONTEXT_MENU_GROUP + 3, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Handle the selected context menu item
     *
     * @param item the context menu item being selected
     * @return true if the selection is consumed, false if it is ignored
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track position rides in the menu item id. An id of -1 cannot come from
        // onCreateItemContextMenu, so such entries go to the superclass.
        final int position = item.getItemId();
        if (position == -1) return super.onContextItemSelected(item);

        // Request codes 1, 2 and 3 stand for ringtone, notification sound and alarm sound
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm differ only in the sound type passed on. If
            // settings are already writable the flow goes on to the storage permission; otherwise
            // the type and track are parked until the settings screen returns.
            case FIRST_CONTEXT_MENU_GROUP + 0: {
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }

            case FIRST_CONTEXT_MENU_GROUP + 1: {
                if (allowNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }

            case FIRST_CONTEXT_MENU_GROUP + 2: {
                if (allowAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }

            // When buildListeningText has nothing to say it returns the 'listening to' text with
            // an empty argument; that exact string is swapped for one that names the app. Example:
            // an item with no title and no uri gives the empty form, so the shared text names the
            // app.
            case FIRST_CONTEXT_MENU_GROUP + 3: {
                if (allowShare) {
                    Intent intent = null;

                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    } else {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String what = buildListeningText(audioItem);
                            if (what.equals(getString(R.string.listening_to, ""))) {
                                Context context = this;
                                String appName = AppInfo.getAppName(context, artworkIndex);
                                what = getString(R.string.listening_to, appName);
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, what);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Track info: the item is remembered and the progress dialog shown; onPrepareDialog
            // then picks the fetch path for it.
            case FIRST_CONTEXT_MENU_GROUP + 5: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.source.isLiveStream();
                        gettingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // Download and play when done, for downloadable items that are not live streams. The
            // play intent targets AudioService with this track, the playlist id and manager
            // prefix, the title when present, and a pending load intent for the saved playlist
            // file.
            case FIRST_CONTEXT_MENU_GROUP + 10: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();

                        Playlist currentPlaylist = playlist;
                        String audioTitle = audioItem.title;

                        Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }

                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_MANAGER_PREFIX", Audio220213_PlaylistManager.getPackagePrefix());

                        if (audioTitle != null && !audioTitle.isEmpty()) {
                            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TITLE", audioTitle);
                        }

                        Intent loadIntent = Audio220213_PlaylistManager.createLoadIntent(this, "Audio220213_playlist.json");

                        // With flags 0, getService returns an existing matching PendingIntent
                        // unchanged, old extras included. A fresh request code from
                        // IdGenerator.nextId() for each one keeps this load intent and the play
                        // intent below apart from earlier ones.
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_LOAD_INTENT", pendingLoadIntent);

                        PendingIntent pendingPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingPlayIntent != null) {
                            // A bound cache service takes the request directly; without one the
                            // same request goes to AudioCacheService as a DOWNLOAD intent carrying
                            // the source uri, the autoplay flag and the pending play intent to
                            // fire afterwards.
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlayIntent);
                            } else {
                                Intent cacheIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT", pendingPlayIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Download only, with autoplay off; the same eligibility rule as download-and-play
            // applies.
            case FIRST_CONTEXT_MENU_GROUP + 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling needs the bound cache service; unlike download and delete there is no
            // intent to fall back on.
            case FIRST_CONTEXT_MENU_GROUP + 12: {
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both play entries start the track exactly as a tap on its row would.
            case FIRST_CONTEXT_MENU_GROUP + 13:
            case FIRST_CONTEXT_MENU_GROUP + 14: {
                playTrackAt(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the service is on this playlist and this position is
            // its current index; any other selection is still consumed but does nothing.
            case FIRST_CONTEXT_MENU_GROUP + 15: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurItem = playlist.isCurrentIndex(position);
                    if (isCurrent && isCurItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }

            case FIRST_CONTEXT_MENU_GROUP + 16: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurItem = playlist.isCurrentIndex(position);
                    if (isCurrent && isCurItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }

            // Restart from the beginning. For the current track of the playing playlist the
            // service seeks to 0 and the cache progress is zeroed; any other track only has its
            // cache progress set to 0, which needs the cache service. The list redraws when
            // something changed.
            case FIRST_CONTEXT_MENU_GROUP + 17: {
                boolean dirty = false;
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    boolean isCurItem = playlist.isCurrentIndex(position);
                    if (isCurrent && isCurItem) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUriAt(position), 0);
                        }
                        dirty = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUriAt(position), 0);
                        dirty = true;
                    }
                    if (dirty) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Delete the cached copy, directly through the bound cache service or otherwise by a
            // DELETE intent to AudioCacheService.
            case FIRST_CONTEXT_MENU_GROUP + 18: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
                break;
            }

            // Unknown groups go to the superclass; every handled group returns true, even when its
            // checks made it do nothing.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio220213_activity_title);
    }

    /**
     * Lowercases the type name and appends a suffix, giving 'audio_event'.
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isParentReachable() {
        return Audio220213.reachabilityHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Builds the controls and the list, restores saved state, decides whether to autoplay and
     * obtains the playlist; binding to the service is left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent;

        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio220213_activity_title);

        // The controls sit in a ViewStub; NO_ID keeps the id set inside the inflated layout
        // instead of replacing it, and a failed inflate hides the stub.
        ViewStub musicControls = findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(android.view.View.NO_ID);
            View result = musicControls.inflate();
            if (result == null) {
                musicControls.setVisibility(android.view.View.GONE);
            }
        }

        // Play and pause may already be cached; they and the previous, next, shuffle and repeat
        // buttons get this activity as click listener when present.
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

        // Fixed size tells the RecyclerView its own size does not depend on adapter contents; the
        // adapter itself is attached later by refreshPlaylistView.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // artworkIndex starts at -1, so each new instance takes the default from AppInfo; the
        // value is later passed to AppInfo.getAppName for share texts.
        if (artworkIndex == -1) {
            Context context = this;
            artworkIndex = AppInfo.getDefaultTextId(context);
        }

        // True while the track info dialog is showing or being prepared
        boolean trackInfoPending = false;

        // Restores track info and refresh state. A saved dialog that was showing, or a saved fetch
        // item, makes trackInfoPending true, which changes the age limit used when loading the
        // playlist below.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is shown at once, before the service reconnects and supplies its own
            // text.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;
        intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra asks for a track by index, and fromNotification suppresses
            // autoplay on start.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a recreation with saved state, or
        // a launch whose fromNotification extra is true, gives false.
        autoPlayOnStart = savedInstanceState == null && !fromNotification;

        // With the PlaylistManager idle the playlist is obtained here. If it is already loading or
        // expanding, its broadcast will deliver the playlist later, so only the flags are set and
        // the spinner started when it is expanding.
        if (!Audio220213_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio220213_track_types, R.array.Audio220213_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A saved playlist older than one day is reloaded
                long maxAgeMilliSecs = 0;
                // The one-day limit is 24 x 60 x 60 x 1000 = 86400000 ms; while track info is
                // showing or pending, 0 is passed instead.
                if (!showingTrackInfo && !trackInfoPending) {
                    maxAgeMilliSecs = 86400000L;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                // A non-expandable playlist is built at once from the resource arrays, using the
                // same id as expandPlaylist, so isSamePlaylist matches any saved or service copy.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio220213/playlist_693459_417767_220213";
                Playlist.PlaylistExpander loadedExpander = expander.loadFromResources(this, R.array.Audio220213_track_files, R.array.Audio220213_track_titles, R.array.Audio220213_track_descriptions, R.array.Audio220213_track_types);
                loadedExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                loadedExpander.shuffleMode = getShuffleMode();
                loadedExpander.repeatMode = getRepeatMode();
                loadedExpander.ownerClassName = getClass().getName();
                playlist = loadedExpander.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the saved flags are kept; only a start without saved state
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio220213_track_types, R.array.Audio220213_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio220213_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust music volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Cache current rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Theme the player controls with the toolbar theme's text color
        applyThemeColor(-1);
    }

    /**
     * Creates the two managed dialogs, once each until removeDialog; their content is set in
     * onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated without a parent because the AlertDialog hosts it; keeping it in
                // dialogView lets onPrepareDialog and onSaveInstanceState reach its rows and
                // scroll view.
                dialogView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this);

                return builder.setTitle(R.string.track_info_dialog_title)
                        .setView(dialogView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch, clears its state and removes
                // the dialog, so the next request builds and prepares a fresh one.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            gettingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDlg;
            }
        }
        return super.onCreateDialog(id);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // Rows are filled only while showingTrackInfo is set. The title row always shows,
                // falling back to a no-title string; each other row shows its heading, divider and
                // text only for a non-empty value and is hidden otherwise.
                if (showingTrackInfo && dialogView != null) {
                    // Build the display info
                    TextView titleText = dialogView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = "";
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        titleText.setText(title);
                    }

                    View artistHeading = dialogView.findViewById(R.id.artist_heading);
                    View artistLine = dialogView.findViewById(R.id.artist_line);
                    TextView artistText = dialogView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(android.view.View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(android.view.View.VISIBLE);
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(android.view.View.GONE);
                        if (artistLine != null) artistLine.setVisibility(android.view.View.GONE);
                        if (artistText != null) artistText.setVisibility(android.view.View.GONE);
                    }

                    View albumHeading = dialogView.findViewById(R.id.album_heading);
                    View albumLine = dialogView.findViewById(R.id.album_line);
                    TextView albumText = dialogView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(android.view.View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(android.view.View.VISIBLE);
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(android.view.View.GONE);
                        if (albumLine != null) albumLine.setVisibility(android.view.View.GONE);
                        if (albumText != null) albumText.setVisibility(android.view.View.GONE);
                    }

                    View yearHeading = dialogView.findViewById(R.id.year_heading);
                    View yearLine = dialogView.findViewById(R.id.year_line);
                    TextView yearText = dialogView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(android.view.View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(android.view.View.VISIBLE);
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(android.view.View.GONE);
                        if (yearLine != null) yearLine.setVisibility(android.view.View.GONE);
                        if (yearText != null) yearText.setVisibility(android.view.View.GONE);
                    }

                    View shoutcastHeading = dialogView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = dialogView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = dialogView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(android.view.View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(android.view.View.VISIBLE);
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(android.view.View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(android.view.View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(android.view.View.GONE);
                        if (shoutcastText != null) shoutcastText.setVisibility(android.view.View.GONE);
                    }

                    View descriptionHeading = dialogView.findViewById(R.id.description_heading);
                    View descriptionLine = dialogView.findViewById(R.id.description_line);
                    TextView descriptionText = dialogView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(android.view.View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(android.view.View.VISIBLE);
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(android.view.View.VISIBLE);

                            // The scroll is posted so it runs after the dialog's content is laid
                            // out and has a height to scroll within.
                            final ScrollView scrollView = dialogView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(android.view.View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(android.view.View.GONE);
                        if (descriptionText != null) descriptionText.setVisibility(android.view.View.GONE);
                    }
                }
                break;
            }
            // Preparing the progress dialog starts the fetch. Live streams use MetadataFetchTask,
            // assets are read through a file descriptor, and other items go through
            // HttpMetadataTask; each sets metadataTask so cancel and onDestroy can stop it.
            case DIALOG_GETTING_TRACK_INFO: {
                final AudioItem audioItem = gettingTrackItem;
                if (audioItem != null) {
                    // A live stream whose URL equals lastBadHtml, or whose URL is null, skips the
                    // fetch and shows the dialog with TrackInfo.empty(), which gives title and
                    // description only.
                    if (audioItem.source.isLiveStream()) {
                        if (isNewBadHtml(audioItem.uri)) {
                            gettingTrackItem = audioItem;
                            MetadataFetchTask fetchTask = new MetadataFetchTask(new StreamInfoListener(this, audioItem));
                            metadataTask = fetchTask;
                            fetchTask.execute(new String[] { audioItem.uri });
                        } else {
                            showTrackInfoDialog(audioItem, TrackInfo.empty());
                        }
                    } else {
                        MetadataCallback callback = new TagsCallback(this, audioItem);

                        gettingTrackItem = audioItem;
                        // An asset path is relative to the playlist's folder. Example: folder
                        // 'music' and uri 'a.mp3' open 'music/a.mp3'; a null or empty folder opens
                        // 'a.mp3'.
                        if (audioItem.isAsset()) {
                            AssetMetadataTask assetTask = new AssetMetadataTask(callback);
                            metadataTask = assetTask;

                            try {
                                String name = audioItem.uri;

                                String path = playlist != null ? playlist.folder : null;
                                if (path != null && !"".equals(path)) {
                                    path += "/" + name;
                                } else {
                                    path = name;
                                }

                                AssetFileDescriptor afd = getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                gettingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new TitleOnlyRunnable(this, audioItem));
                                }
                            }
                        } else {
                            HttpMetadataTask httpTask = new HttpMetadataTask(callback);
                            metadataTask = httpTask;
                            httpTask.execute(new String[] { audioItem.uri });
                        }
                    }
                } else {
                    // With no item to fetch, the progress dialog is removed with a toast. Posting
                    // lets the current show finish first.
                    if (handler != null) {
                        handler.post(new InfoErrorRunnable(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Start the AudioService playing the designated track
     *
     * @param index which track to play
     */
    private void playTrackAt(int index) {
        // The playlist's current index moves even when no playback starts.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The item comes from the adapter rather than the playlist; a missing adapter or a null
        // item ends the call here.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null) {
            // Without a service the request stops here. With one, the service gets this playlist
            // and then a play intent with the index; clearing titleView makes setTrackTitle look
            // the view up again.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
                audioService.setAutoStart(false);

                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);
                startService(playIntent);
                titleView = null;

                // Binding with the play intent creates the service if needed; once bound,
                // onServiceConnected refreshes the UI, so the refresh happens here only when
                // already bound.
                if (!audioBound) {
                    audioBindRequested = true;
                    bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackUi();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * A background of -1 means no color was found; the text color is passed on, where -1 means
     * take it from the toolbar theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(textColor);
    }

    /**
     * The refresh entry is kept only for expandable playlists and its reference saved for the
     * spinner; a spinner requested before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu opens; any repeat
     * mode other than ONE_TRACK or ALL_TRACKS checks the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int resId = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                int resId;
                switch (getRepeatMode()) {
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        resId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem item = repeatMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handle the selected options menu item
     *
     * @param item the options menu item being selected
     * @return true if the selection is consumed, false if it is ignored
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        Intent intent;

        switch (item.getItemId()) {
            // Share text, in order of preference: the service's now-playing text plus the playing
            // item's uri when shareable; else the playlist's current item through
            // buildListeningText; else the app name. Example: now playing 'Song' with shareable
            // uri 'u' gives the listening-to text for 'Song', a space, then 'u'.
            case R.id.share: {
                String what = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String nowPlaying = audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                        what = getString(R.string.listening_to, nowPlaying);
                    }

                    AudioItem playingItem = audioService.getCurrentItem();
                    if (playingItem != null && playingItem.hasShareableUri()) {
                        if (what.length() > 0) {
                            what += " ";
                        }
                        what += playingItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    what = buildListeningText(playlist.getCurrentItem());
                }

                if (what.length() == 0) {
                    Context context = this;
                    String appName = AppInfo.getAppName(context, artworkIndex);
                    what = getString(R.string.listening_to, appName);
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, what);
                startActivity(intent);

                result = true;
                break;
            }

            case R.id.stop: {
                if (audioService != null) {
                    Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playIntent);
                }
                result = true;
                break;
            }

            // Saves the list position and playlist state, then asks the PlaylistManager to rebuild
            // the playlist with the spinner running.
            case R.id.refresh: {
                savePlaylistState();
                expandPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            }

            // This entry shows a no-current-track message whatever the playback state.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            }

            // Shuffle entries leave result false, so the item also goes to the superclass; repeat
            // entries are consumed only when a playlist exists.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }

            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            }
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position and playlist state on every pause, then clears the
     * retained-for-config-change mark.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaylistState();

        retainedForConfigChange = false;
    }

    /**
     * Saves everything onCreate restores. The dialog's scroll is read from the live view, so a
     * recreated dialog reopens at the same place.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        AudioItem audioItem = gettingTrackItem;
        if (audioItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", audioItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && dialogView != null) {
            View view = dialogView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);

        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Returning after onStop, an expandable playlist is refreshed by the manager's status:
     * EXPANDED triggers a new expansion, SAVED a load with the one-day age limit, and any other
     * status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus playlistStatus = Audio220213_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that this instance is being recreated for a configuration change; onPause clears the
     * mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Reloads the content ad into the same layout when the superclass reports a delayed ad load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Binding uses an explicit START intent with player type 0; audioBindRequested keeps a second
     * onStart from binding again before the first connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!audioBound) {
            if (!audioBindRequested) {
                audioBindRequested = true;

                Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.START", null, this, AudioService.class);
                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }

        // Each receiver is created and registered once per start; the null checks pair with the
        // clearing in onStop, so a receiver is never registered twice.
        if (audioReceiver == null) {
            final IntentFilter playbackFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED");

            playbackFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR");

            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, playbackFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.broadcast.ERROR");

            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes now with whatever service is already known; onServiceConnected refreshes again
        // once bound.
        refreshPlaybackUi();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels cache sync, unbinds, unregisters the receivers and drops cached views.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio220213_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A binding that was requested but has not yet connected is released too, and both flags
        // are reset so onStart binds afresh.
        if (audioBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        // The blink starts again when the service reconnects to a paused track.
        resetTitleBlink();

        stopRefreshAnimation();
    }

    /**
     * A fetch still running is cancelled, and the fetch item and service reference are dropped
     * before the superclass tears down.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        gettingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Respond to clicks on the player controls.
     *
     * @param v the view that was clicked
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                // Play hands the activity's playlist to the service and starts at the playlist's
                // current index, or 0 without a playlist.
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }

                case R.id.pause: {
                        if (audioService != null) {
                            Intent playIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(playIntent);
                        }
                    break;
                }

                case R.id.stop: {
                    if (audioService != null) {
                        Intent playIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    break;
                }

                // When the service plays this playlist, previous and next go to it; otherwise only
                // the activity's playlist index moves and the list redraws, without starting
                // playback.
                case R.id.prev: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent playIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.moveToPrevious();

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }
                case R.id.next: {
                    if (isPlayingCurrentPlaylist()) {
                        Intent playIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(playIntent);
                    }
                    else {
                        if (playlist != null) {
                            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }

                    break;
                }

                // Shuffle toggles between SEQUENTIAL and SHUFFLE and shows a toast saying which is
                // now on.
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode shuffleMode = getShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }

                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each step
                // with a toast. Example: from ONE_TRACK a click selects ALL_TRACKS.
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode repeatMode = getRepeatMode();
                    switch (repeatMode) {
                        case OFF: {
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }
                        case ALL_TRACKS: {
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                        case ONE_TRACK: {
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * True when the URL is non-null and differs from lastBadHtml; a null URL returns false, so no
     * fetch is started for it.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Builds 'title (artist, album, year)' from the non-empty parts, then appends the uri when
     * shareable, and wraps the result in the listening-to text. Example: title 'Song', artist 'A',
     * no album, year '1999' gives 'Song (A, 1999)'. Without a title the uri alone is used; a null
     * item gives the empty form.
     */
    private String buildListeningText(AudioItem item) {
        String what = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                what = title;
                if (item.hasShareableUri()) {
                    if (what.length() > 0) {
                        what += " ";
                    }
                    what += item.uri;
                }
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    what = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, what);
    }

    /**
     * Clears the pending fetch at once, then posts the dialog work to the main-thread handler, so
     * it may be called from a fetch callback.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final TrackInfo trackInfo) {
        metadataTask = null;
        gettingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String shoutcastString = "";
                    // A null or empty TrackInfo gives title only and an empty stream section.
                    if (trackInfo == null || trackInfo == TrackInfo.empty()) {
                        trackInfoTitle = audioItem.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // The stream's song title goes below the item's title after a blank line;
                        // an empty song title leaves the item title alone.
                        trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + trackInfo.getSongTitle() : audioItem.title;

                        // Any non-zero status counts as online.
                        int status = trackInfo.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline;
                        shoutcastString = getString(status);
                        shoutcastString += lineSeparator
                                + getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);
                        shoutcastString += lineSeparator
                                + getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);
                        shoutcastString += lineSeparator
                                + getString(R.string.metadata_max_listeners, trackInfo.maxListeners);
                        shoutcastString += lineSeparator
                                + getString(R.string.metadata_bitrate, trackInfo.bitrate);
                    }
                    trackInfoShoutcast = shoutcastString;

                    // Stream info carries no tags, so artist, album and year are blanked, which
                    // hides their rows.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The default label falls into SEQUENTIAL, so any mode other than SHUFFLE gets the plain icon
     * in inactiveColor; SHUFFLE only recolors whichever icon is already set.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            switch (shuffleMode) {
                default:
                case SEQUENTIAL: {
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }
    /**
     * Applies the mode to the activity's playlist, then to the service's, then to the indicator
     * and the stored PLAYLIST_MODE preference. The service's list is reshuffled only if its order
     * differs from the activity's, so an object shared with the service is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                boolean canShuffleService = playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true;
                if (canShuffleService) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        // commit writes before returning, and getShuffleMode reads this stored name back on the
        // next query.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String item = "PLAYLIST_MODE";
            String value = shuffleMode.name();
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(item, value);
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * ONE_TRACK has its own icon; OFF and ALL_TRACKS share the plain repeat icon and differ by
     * tint. In ALL_TRACKS the later setColorFilter call replaces the earlier one, leaving
     * activeColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            switch (repeatMode) {
                default:
                case OFF: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    int color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(color);
                    repeatIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Sets the mode on the service, the activity's playlist, the indicator and the stored
     * REPEAT_MODE preference, in that order; the toast shows only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String item = "REPEAT_MODE";
            String value = repeatMode.name();
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(item, value);
                editor.commit();
            }
        }
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * One Toast is created on first use and reused, so a quick run of messages updates the same
     * toast instead of queueing several.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            Context context = this;
            if (toast == null) {
                toast = Toast.makeText(context, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener that tells them apart by the button constant;
     * dismissing with back goes to the cancel listener.
     */
    private void showPermissionDialog(String msg,
                                      DialogInterface.OnClickListener onclickListener,
                                      DialogInterface.OnCancelListener oncancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, onclickListener)
                .setNegativeButton(android.R.string.cancel, onclickListener)
                .setOnCancelListener(oncancelListener)
                .create()
                .show();
    }
    /**
     * Parks the sound type and track, explains the need, and on OK opens the system screen where
     * this package may be allowed to modify system settings; any other outcome clears the parked
     * values.
     */
    private void requestWriteSettingsPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        String prompt = getString(R.string.write_settings_permission_request);
        showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brametix.mastermuraibatuaudiotrack"));
                        startActivityForResult(intent, SET_SOUND_PERMISSION_REQUEST_CODE);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default: {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Before API 23 there is no runtime check for this setting, so the method returns true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * resultCode is not read; the permission is checked again, and when granted the parked request
     * resumes, otherwise it is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SET_SOUND_PERMISSION_REQUEST_CODE: {
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingTrackIndex);
                    }
                } else {
                    pendingSoundType = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    /**
     * Second gate: the storage permission. Without it, a rationale dialog or a direct request
     * follows, using the sound type 1 to 3 as request code so onRequestPermissionsResult knows
     * which sound to set. With it, the type maps to a RingtoneManager type and is set at once.
     */
    private void setSoundWithPermission(int soundType, int trackIndex) {
        pendingSoundType = soundType;
        pendingTrackIndex = trackIndex;
        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String prompt = getString(R.string.file_save_permission_request);
                showPermissionDialog(prompt, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                // The request code is read from pendingSoundType when OK is
                                // pressed, which holds the type parked at the start of this call.
                                ActivityCompat.requestPermissions(Audio220213.this, new String[] { permission }, pendingSoundType);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE:
                            default: {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else {
                ActivityCompat.requestPermissions(this, new String[] { permission }, soundType);
            }
        } else {
            // Example: type 3 maps to TYPE_ALARM; a type outside 1 to 3 sets nothing. Either way
            // the parked values are cleared.
            int type;
            switch (soundType) {
                case 1: {
                    type = RingtoneManager.TYPE_RINGTONE;
                    setAsSound(trackIndex, type);
                    break;
                }
                case 2: {
                    type = RingtoneManager.TYPE_NOTIFICATION;
                    setAsSound(trackIndex, type);
                    break;
                }
                case 3: {
                    type = RingtoneManager.TYPE_ALARM;
                    setAsSound(trackIndex, type);
                    break;
                }
                default: {
                    break;
                }
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission, and a grant sets that
     * sound for the parked track. The parked values are cleared afterwards for every request code,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports no
     * phone.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * telephony when setting a ringtone; each failure shows its own toast. Passing all,
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int index, int soundType) {
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.source.isLiveStream()) {
                        String typeName = getSoundTypeName(soundType);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        String msg = getString(R.string.unable_to_set_ringtone_on_wifi);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getSoundTypeName(soundType);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps the three RingtoneManager types to display names; any other value throws
     * IllegalArgumentException. setAsSound is called only with those three types here.
     */
    private String getSoundTypeName(int soundType) {
        int ringTypeResId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE: {
                ringTypeResId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                ringTypeResId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                ringTypeResId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException("Invalid type: " + soundType);
            }
        }
        return getString(ringTypeResId);
    }

    /**
     * Set text of TextView representing current time
     *
     * @param text current time text
     */
    private void setCurrentTimeText(String text) {
        // The view is looked up on first use and kept; a missing view makes the call a no-op.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Set text of TextView representing total time in the track
     *
     * @param text total time text
     */
    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Set the currently playing track title.
     *
     * @param trackTitle the text to display
     */
    private void setTrackTitle(String trackTitle) {
        // statusText is updated even when the view is missing, so saved state and later
        // comparisons see the latest title.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /** Updates the seek bar and current time once a second while playing */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Reposts itself every 1000 ms only while the service plays, so pausing or stopping
            // ends the loop, as does onStop clearing seekBar. A position of -1 is passed to the
            // bar as is while the time shows 0:00.
            if (audioService != null) {
                if (seekBar != null) {
                    int cp = audioService.getCurrentPosition();
                    if (cp != -1) {
                        seekBar.setProgress(cp);
                        String currentInMMss = TimeFormatter.format(cp);
                        setCurrentTimeText(currentInMMss);
                    } else {
                        seekBar.setProgress(cp);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Publishes the playlist through the manager's setCurrentPlaylist before starting its SAVE
     * action with the playlist file name.
     */
    private void savePlaylist() {
        Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.action.SAVE", null, this, Audio220213_PlaylistManager.class);
        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220213_playlist.json");
        Audio220213_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playIntent);
    }

    /**
     * True when the service and a playlist both exist and isSamePlaylist matches them; most UI
     * updates and every AudioServiceReceiver broadcast depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hand a newly loaded playlist to the AudioService, keeping the track
     * the service is on selected when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service playlist the new one is simply handed over; otherwise
        // Playlist.resetShared runs before the comparison below.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetShared();
                // When the service's list differs from the activity's old one, it is replaced only
                // if isSamePlaylist matches it to the new one; a foreign playlist is left
                // untouched and the method returns.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the service's
                    // current item; otherwise that item is searched in the new playlist, first by
                    // indexOf, then by uri. Example: index 4 now holding another item, with the
                    // playing item at 2 in the new list, gives 2.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null) {
                            currentIndex = newPlaylist.indexOf(currentAudioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentAudioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes the service's playback state before the service is
                // pointed at it, and startIndex is reset to 0.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Compares cache records for every playlist track with the files on disk and the service's
     * playback, off the main thread, and returns whether any record changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; every step reads playlist, cacheService and audioService
         * through this reference.
         */
        Audio220213 activity;

        @Override
        protected Boolean doInBackground(Void... voids) {
            Playlist currentPlaylist = activity.playlist;
            boolean dirty = false;
            if (currentPlaylist != null && activity.cacheService != null) {
                // With caching disabled no file is checked, so fileExists stays false and every
                // downloaded record is reset.
                boolean cachingAllowed = CachePreferences.isCacheEnabled();
                boolean queuingAllowed = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean playingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead, so no track counts as current.
                    AudioItem currentAudioItem = playingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            boolean isCurrentAudioItem = audioItem.isSameTrack(currentAudioItem);
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                // Example: a record flagged downloaded whose file is gone becomes
                                // not downloaded; a record in state DOWNLOADED without the flag
                                // becomes downloaded if the file exists, else drops to NONE.
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingAllowed && activity.cacheService != null) {
                                        String cacheFile = cacheItem.fileName;
                                        if (cacheFile != null && cacheFile.length() > 0) {
                                            fileExists = new File(activity.cacheService.getCachePath(cacheFile)).exists();
                                        }
                                    }
                                    if (!fileExists) {
                                        activity.cacheService.setDownloaded(key, false);
                                        dirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cachingAllowed && activity.cacheService != null) {
                                        String cacheFile = cacheItem.fileName;
                                        if (cacheFile != null && cacheFile.length() > 0) {
                                            fileExists = new File(activity.cacheService.getCachePath(cacheFile)).exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                    dirty = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;
                                // Queued tracks start downloading when queuing is enabled; a
                                // PLAYING or STREAMING record that is not the service's current
                                // track of this playlist is marked STOPPED.
                                if (queuingAllowed && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING) || (cacheItemState == CacheItem.CacheState.STREAMING)) {
                                    if (!playingCurrentPlaylist || !isCurrentAudioItem) {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                        dirty = true;
                                    }
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED from
                            // the live service state; a service neither playing nor paused leaves
                            // the record unchanged.
                            if (playingCurrentPlaylist && isCurrentAudioItem) {
                                CacheItem.CacheState cacheItemState = null;
                                if (activity.audioService.isPlaying()) {
                                    boolean streaming = activity.audioService.isStreaming();
                                    cacheItemState = streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    cacheItemState = CacheItem.CacheState.PAUSED;
                                }
                                if (cacheItemState != null) {
                                    activity.cacheService.setStatus(key, cacheItemState);
                                    dirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the file checks run; a downloaded record with its
                    // file present, or a record in any other state, is skipped without marking a
                    // change.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String key = audioItem.uri;
                            if (activity.cacheService.isTracked(key)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(key);
                                if (cacheItem.downloaded) {
                                    boolean fileExists = false;
                                    if (cachingAllowed && activity.cacheService != null) {
                                        String cacheFile = cacheItem.fileName;
                                        if (cacheFile != null && cacheFile.length() > 0) {
                                            fileExists = new File(activity.cacheService.getCachePath(cacheFile)).exists();
                                        }
                                    }
                                    if (fileExists) {
                                        continue;
                                    }
                                    activity.cacheService.setDownloaded(key, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cachingAllowed && activity.cacheService != null) {
                                        String cacheFile = cacheItem.fileName;
                                        if (cacheFile != null && cacheFile.length() > 0) {
                                            fileExists = new File(activity.cacheService.getCachePath(cacheFile)).exists();
                                        }
                                    }
                                    if (fileExists) {
                                        activity.cacheService.setDownloaded(key, true);
                                    } else {
                                        activity.cacheService.setStatus(key, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }

                                dirty = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(dirty);
        }

        @Override
        protected void onPostExecute(Boolean dirty) {
            // Redraws the list on the main thread only when a record changed.
            if (isCancelled()) {
                return;
            }
            boolean needsRefresh = dirty;
            if (needsRefresh) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Resolves activeColor and inactiveColor and tints the controls. Play, pause, previous, next,
     * title and both times take activeColor; shuffle and repeat take inactiveColor until their
     * indicators are updated. An opaque white int equals -1, so it also takes the theme path.
     */
    private void applyThemeColor(int textColor) {
        // -1 means the text color is taken from the toolbar theme
        if (textColor == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                activeColor = textColor;
            }
        } else {
            activeColor = textColor;
        }

        // inactiveColor derives from activeColor through the theme's secondary text color; without
        // a toolbar theme the two are equal.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        TextView curTime = findViewById(R.id.time_current);
        if (curTime != null) {
            curTime.setTextColor(activeColor);
        }

        ImageView previous = findViewById(R.id.prev);
        if (previous != null) {
            previous.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = findViewById(R.id.time_total);
        if (totalTime != null) {
            totalTime.setTextColor(activeColor);
        }
    }

    /**
     * Named preference file holding PLAYLIST_MODE and REPEAT_MODE; the list position and playback
     * state go to the activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads the stored name back with valueOf, matching what setRepeatMode writes with name(); a
     * missing value means OFF. The fallback to the playlist, then the service, then OFF applies
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = null;

        String name = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            name = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(name);
        }

        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme as getRepeatMode for PLAYLIST_MODE, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String name = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(name);
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Creates the adapter on the first call and otherwise swaps in the current playlist, restores
     * the saved list position, then handles any pending autoplay.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            int layoutResId = R.layout.audio_list_row_audio220213;
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, layoutResId));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int lostpos = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(lostpos);
            }
        }

        // Autoplay starts only if the service is stopped, or paused on another playlist, since &&
        // binds before ||. An AutoPlayTrack request wins over autoPlayOnStart; with neither the
        // method returns. Example: AutoPlayTrack 2 while the service plays leaves playback alone
        // but still clears the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                || audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (autoPlayOnStart) {
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                || audioService.isPaused() && !playingCurrentPlaylist) {
                    playTrackAt(0);
                }
            }
            else {
                return;
            }
            autoPlayOnStart = false;
        }
    }

    /**
     * Stores the first fully visible row, 0 when none is fully visible, and with a playlist also
     * its playback state name and current index.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int newlostpos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (newlostpos == -1) {
                newlostpos = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", newlostpos);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        int currentTrack = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentTrack);
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * Expands the refresh entry's action view as a progress indicator; before the menu exists only
     * the flag is set, and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
           android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    /**
     * Collapses the indicator if present and drops any pending start, so a menu created later does
     * not show it.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-reads the controls from the service. When it plays this playlist, the bar gets the
     * duration as maximum and the position as progress, times and title are set, and polling
     * starts if playing; otherwise everything resets to 0:00, the no-track title and a stopped
     * blink.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's text replaces the title only when no view is cached, no status
                    // exists, or the status is the no-track text, so an error message set by the
                    // receiver stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        String trackName = audioService.getNowPlayingText();
                        setTrackTitle(trackName);
                    }

                    int cp = audioService.getCurrentPosition();
                    String currentInMMss;

                    if (cp != -1) {
                        seekBar.setProgress(cp);
                        currentInMMss = TimeFormatter.format(cp);
                    } else {
                        seekBar.setProgress(0);
                        currentInMMss = "0:00";
                    }

                    setCurrentTimeText(currentInMMss);

                    int max = audioService.getDuration();
                    String totalInMMss;
                    if (max != -1) {
                        totalInMMss = TimeFormatter.format(max);
                    }
                    else {
                        totalInMMss = "0:00";
                    }
                    setTotalTimeText(totalInMMss);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A user drag seeks the service only when it plays this playlist; the time label
                // follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                String currentInMMss = TimeFormatter.format(progress);
                                setCurrentTimeText(currentInMMss);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Nothing to do here
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");

                setTotalTimeText("0:00");

                setTrackTitle(getString(R.string.no_track));

                resetTitleBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Exactly one of play and pause shows: pause while the service plays this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(android.view.View.GONE);
            }
            else {
                playButton.setVisibility(android.view.View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(android.view.View.VISIBLE);
            } else {
                pauseButton.setVisibility(android.view.View.GONE);
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file, passing the age limit in milliseconds.
     */
    private void loadPlaylist(long maxAgeMilliSecs) {
        Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.action.LOAD", null, this, Audio220213_PlaylistManager.class);
        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220213_playlist.json");
        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(playIntent);
    }

    /**
     * Registers a playlist built from an expander with the same storage key, modes and owner as in
     * onCreate, then asks the manager to expand the resource arrays and save the result, and
     * starts the spinner until PLAYLIST_EXPANDED or an expansion error.
     */
    private void expandPlaylist() {
        Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio220213_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio220213/playlist_693459_417767_220213";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio220213_PlaylistManager.setCurrentPlaylist(expander.build());

        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220213_track_files);
        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220213_track_titles);
        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220213_track_descriptions);
        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220213_track_types);
        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220213_playlist.json");
        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(playIntent);

        startRefreshAnimation();
    }

    /**
     * Stops blinking and leaves the time visible; does nothing until the time view has been looked
     * up.
     */
    private void resetTitleBlink() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Handles the service's state, position, text and error broadcasts, ignoring every one of them
     * unless the service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.STATE");
                intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                // valueOf requires the STATE extra to be a PlaybackState constant name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing resets time and progress and shows pause; Playing refreshes the
                    // whole UI; Paused starts the time blink; Stopped resets and blanks a real
                    // title. The list redraws after every state.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        resetTitleBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        resetTitleBlink();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    }
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        resetTitleBlink();

                        String noTrack = getString(R.string.no_track);
                        if (statusText != null && !statusText.equals(noTrack)) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED".equals(action)) {
                // The position arrives in the extra, 0 when missing, and is shown only while the
                // seek bar is cached.
                if (seekBar != null) {
                    int cp = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(cp);
                    String currentInMMss = TimeFormatter.format(cp);
                    setCurrentTimeText(currentInMMss);
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows the no-track string. With the service stopped and a real
                // title showing, the title is blanked rather than replaced.
                String nowPlayingText = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do here
            } else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");
                // A message in the error extra replaces the title; without one the title stays.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Registered for both results of SetRingtoneService; neither result triggers any action here.
     */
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

    /**
     * Receives the PlaylistManager's results and installs each delivered playlist in the activity,
     * the adapter and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's list with the
                // old one; a service holding no playlist still counts as active.
                boolean currentPlaylistActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    currentPlaylistActive = false;
                }

                // Stored modes override whatever the loaded playlist carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio220213_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Each load is followed by a save of the same playlist.
                    savePlaylist();

                    // A service that was on the old list is moved to the new one, even when
                    // syncServicePlaylist returned early.
                    if (currentPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshPlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (titleBlinker != null) {
                                titleBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as a load, without saving here, since SAVE_AFTER_EXPANDING was requested,
                // and without a UI refresh; the spinner stops even when no playlist arrived.
                boolean currentPlaylistActive = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
                    currentPlaylistActive = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newPlaylist = Audio220213_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (currentPlaylistActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                stopRefreshAnimation();
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220213.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only an expansion error needs handling, to stop the spinner; load and save
                    // errors fall through with no action.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(statusString);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose serviceReference yields the AudioService; any
            // other binder type fails the cast.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            audioBound = true;

            refreshPlaybackUi();

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                    }
                }
            }

            // An empty or missing service playlist is given the activity's; a different non-empty
            // one keeps playing untouched.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // With the same id, the service's object is adopted, so activity and
                        // service share one instance. setShuffleMode relies on hasSameOrder so
                        // that the shared list is not shuffled twice.
                        playlist = servicePlaylist;
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // As in refreshPlaylistView, the requested track plays only if the service is
                // stopped, or paused on another playlist, and both autoplay requests are consumed.
                boolean playingCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped()
                        || (audioService.isPaused() && !playingCurrentPlaylist);
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (mayPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            // Indicators are updated after every connection, since the stored modes may differ
            // from what was shown.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag drops; audioService keeps its last value until onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // On connect the cache service is given two file names; on disconnect only the flag
            // and listener are cleared and cacheService keeps its value.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.preloadCache("Audio220213_cache.dat");
        }

        @Override
        public void onServiceDisconnected(android.content.ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Receives live-stream metadata for one item and forwards a result to the activity's dialog
     * flow.
     */
    static final class StreamInfoListener implements MetadataFetchTask.TrackInfoListener {
        final Audio220213 audio;
        final AudioItem item;

        StreamInfoListener(Audio220213 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo trackInfo) {
            audio.showTrackInfoDialog(item, trackInfo);
        }

        @Override
        public final void onError(final String url, final int errCode) {
            // Only codes -1 and -3 record the URL; other codes leave lastBadHtml as it is.
            switch (errCode) {
                case -1:
                case -3:
                    // remember the URL whose page could not be used
                    audio.lastBadHtml = url;
                    break;
            }
        }
    }

    /**
     * Fills the dialog fields from embedded tags; a null result still opens the dialog with title
     * and description only.
     */
    static final class TagsCallback implements MetadataCallback {
        final Audio220213 audio;
        final AudioItem item;

        TagsCallback(Audio220213 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(final TrackMetadata metadata) {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            audio.metadataTask = null;
            audio.gettingTrackItem = null;

            audio.trackInfoTitle = item.title;

            if (metadata != null) {
                audio.trackInfoArtist = metadata.artist;
                audio.trackInfoAlbum = metadata.album;
                audio.trackInfoYear = metadata.year;
            } else {
                audio.trackInfoArtist = "";
                audio.trackInfoAlbum = "";
                audio.trackInfoYear = "";
            }

            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            // onPrepareDialog fills the rows from these fields when dialog 2 is shown, at the top.
            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Shows the dialog with only the item's title and description when its metadata could not be
     * read.
     */
    static final class TitleOnlyRunnable implements Runnable {
        final Audio220213 audio;
        final AudioItem item;

        TitleOnlyRunnable(Audio220213 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            audio.metadataTask = null;
            audio.gettingTrackItem = null;

            audio.trackInfoTitle = item.title;
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
            audio.trackInfoShoutcast = "";
            audio.trackInfoDescription = item.description;

            audio.trackInfoScrollY = 0;
            audio.showingTrackInfo = true;
            audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Removes the progress dialog and reports the failure with a long toast.
     */
    static final class InfoErrorRunnable implements Runnable {
        final Audio220213 audio;

        InfoErrorRunnable(Audio220213 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
