/*
 * Lists tracks defined by resource arrays in a RecyclerView and plays them through a bound
 * AudioService, with controls for play, pause, previous, next, seeking, shuffle and repeat.
 * onCreate builds the playlist directly or asks Audio220216_PlaylistManager to load or expand it,
 * and the answers return as local broadcasts to PlaylistManagerReceiver. onStart binds the service
 * and registers three receivers, and onStop undoes both. The playlist, audioService and auto-play
 * fields are shared by the receivers, the service connection and the click handlers. Track context
 * menus lead to a permission flow for setting sounds, to share intents and to a track info dialog
 * filled by metadata tasks.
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

public class Audio220216 extends AndromoActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean debugEnabled = true;

    /**
     * Hands the base activity the parent class names from the activity_000_classes string array
     * resource; the array itself lives in resources, not in code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Static helper shared by every instance of this activity; the only shown use is
     * isParentReachable, which asks it about the "material" theme key.
     */
    private static AndromoActivity.ActivityHelper themeHelper = new AndromoActivity.ActivityHelper();

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio220216_activity_title);
    }

    /**
     * The same "Audio" literal is lowercased by getAnalyticsEvent to form "audio_event", so the
     * analytics type and the event name stay in step.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * audio_main must contain the ids looked up later (recycler, music_controls, seekbar,
     * contentAdLayout and the button ids); recycler in particular is dereferenced in onCreate
     * without a null check, so removing it from the layout crashes the activity.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability of the parent screen is decided entirely by the shared helper for the
     * "material" key; this class adds no condition of its own.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    /**
     * -1 marks "not yet chosen"; onCreate replaces it with AppInfo.getDefaultTextId, and the value
     * is later passed to AppInfo.getAppName to build the fallback share text when an item yields
     * no description.
     */
    int shareSourceId = -1;
    /**
     * Remembers which sound type (menu group 1, 2 or 3) is waiting for a permission answer; -1
     * means nothing pending, and every completion or cancel path resets it to -1.
     */
    private int pendingRequestCode = -1;
    /**
     * List position of the item waiting for a permission answer, paired with pendingRequestCode;
     * onActivityResult continues only when both are not -1.
     */
    private int pendingItemIndex = -1;

    // Cached podcast preferences.
    private PlayerType streamType = PlayerType.STREAM;
    /**
     * Holds the last toolbar swatch colour other than -1 and is also applied as the background of
     * the music controls bar.
     */
    private int toolbarColor;

    /**
     * Null until the playlist is built in onCreate or arrives through a manager broadcast;
     * onServiceConnected can replace it with the service's own instance when both describe the
     * same playlist, after which activity and service work on one object.
     */
    private Playlist playlist;
    /**
     * Last text given to setTrackTitle, even when no title view exists; several paths compare it
     * with R.string.no_track to decide whether the visible title may be replaced, and it is saved
     * as "StatusText" across recreation.
     */
    private String statusText;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * One Toast, created lazily by showToast and reused for every later message, so only a single
     * instance is ever kept.
     */
    private Toast toast = null;
    /**
     * Tint for active controls and the title and time texts; the initial value is replaced by
     * applyThemeColors, which onCreate calls at its end.
     */
    private int primaryColor = -536870913;
    /**
     * Tint for the inactive states of the shuffle and repeat indicators; applyThemeColors derives
     * it from primaryColor when the toolbar theme attribute is present and otherwise sets it equal
     * to primaryColor.
     */
    private int secondaryColor = -536870913;

    // Audio playback service.
    private AudioService audioService;
    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; the audioService
     * reference itself is not cleared when the connection drops, only this flag, so code that
     * needs a live connection must check both.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection callback arrives, so that
     * onStart and playTrackAt do not bind a second time; onStop unbinds when either this or
     * serviceBound is set.
     */
    private boolean serviceStarted = false;
    /**
     * True only for a fresh launch (no saved state) that did not come from a notification;
     * onServiceConnected or refreshList, whichever first sees both a playlist and a service,
     * consumes it and sets it back to false.
     */
    private boolean autoPlayPending;
    /**
     * Index taken from the "AutoPlayTrack" intent extra; when it is 0 or more it wins over
     * autoPlayPending and names the track to start, and it is reset to -1 after one use.
     */
    private int autoPlayTrack = -1;

    /**
     * Always yields "audio_event"; the result is computed but the callers shown here discard it.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * The four can* flags gate both adding the matching context menu entries and acting on them in
     * onContextItemSelected; ringtone entries additionally need telephony.
     */
    private boolean canSetRingtone = true;
    private boolean canSetNotification = true;
    private boolean canSetAlarm = true;
    private boolean canShare = true;
    /**
     * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed
     * from the menu.
     */
    private boolean showShareMenu = true;
    /**
     * True when Playlist.isExpandable reports that the track arrays need expanding by the playlist
     * manager; it selects the load-or-build path in onCreate, the reload in onRestart and the save
     * in onStop, and it survives recreation through the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Set to true when the framework asks to retain a non-configuration instance and back to false
     * in every onPause.
     */
    private boolean retainingInstance;
    /**
     * Setting a system sound needs the WRITE_SETTINGS grant; from API 23 (M) that is a runtime
     * switch queried through Settings.System.canWrite, while older versions grant it at install,
     * hence true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Only a TelephonyManager that reports PHONE_TYPE_NONE counts as no telephony; a missing
     * manager is treated as a phone. The result hides the ringtone menu entry and blocks ringtone
     * setting on devices without telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Keeps the refresh item in the options menu; it is set when the playlist is expandable and is
     * otherwise removed in onCreateOptionsMenu.
     */
    private boolean needRefreshAction;
    /**
     * Null until onCreateOptionsMenu runs, and null again whenever the refresh item is removed,
     * which is why show and hide check it first.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to show refresh progress made before the menu existed; onCreateOptionsMenu
     * replays it, and it is saved as "StartProgressWhenActionReady" so a recreated activity shows
     * the progress again.
     */
    private boolean progressWhenReady;
    /**
     * True while the track info dialog (id 2) should be on screen; set before showDialog(2),
     * cleared by the dialog's OK and cancel handlers, and saved so the dialog contents survive
     * recreation.
     */
    boolean showingTrackInfo;
    /**
     * Expanding the refresh item's action view marks a running expansion; if the menu has not been
     * built yet, the request is deferred through progressWhenReady instead of being lost.
     */
    private void showRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            progressWhenReady = false;
        }
        else {
            progressWhenReady = true;
        }
    }
    /**
     * Clears the deferred flag even when no menu item exists, so a menu created later does not
     * show progress for an expansion that has already ended.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressWhenReady = false;
    }

    /**
     * Obtained at the start of onCreate; onStart registers all receivers through it and onStop
     * unregisters them, so it must be set before the first onStart, which the lifecycle order
     * guarantees.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Holds the visibility the next blink tick applies; the runnable flips it after each tick, so
     * the elapsed-time label alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Created during field initialisation together with the activity, so it posts to that thread's
     * looper; metadata results and error runnables use it to reach the dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * The runnable passed to BlinkTimer toggles the elapsed-time label on each call; the timer is
     * started when this activity's playlist is paused in the service and stopped through stopBlink
     * or onDestroy.
     */
    private BlinkTimer blinkController = new BlinkTimer(
            new Runnable() {
                @Override
                public final void run() {
                    // Ticks before the time view has been looked up do nothing and leave
                    // blinkVisible unchanged.
                    if (currentTimeView != null) {
                        if (blinkVisible) {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }
                        blinkVisible = !blinkVisible;
                    }
                }
            });

    /**
     * The label is forced visible after stopping so the blink cannot leave it hidden mid-cycle;
     * when the time view has not been found yet, neither the timer nor the view is touched.
     */
    private void stopBlink() {
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Display rotation captured in onCreate from the default display.
     */
    private int lastRotation = -1;

    /**
     * A named private preferences file shared by every instance; it holds REPEAT_MODE and
     * PLAYLIST_MODE, separate from the activity's getPreferences file used for the list position
     * and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * The stored value must be a RepeatMode constant name, as written by applyRepeatMode;
     * Enum.valueOf throws IllegalArgumentException for any other string, and a missing key yields
     * OFF.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if (sharedPreferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(sharedPreferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        }

        // Because valueOf never returns null, this fallback chain (playlist mode, then service
        // mode, then OFF) runs only when getPrefs returned null.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode for the "PLAYLIST_MODE" key with SEQUENTIAL as the
     * default; an unknown stored name makes valueOf throw, and the fallback below runs only
     * without a preferences object.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences sharedPreferences = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (sharedPreferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(sharedPreferences.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Writes the first fully visible row as "listIndex", which refreshList scrolls back to;
     * without a layout manager nothing is written at all, and commit writes synchronously before
     * onPause returns.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is entirely visible,
            // for example with an empty list or a row taller than the screen; storing 0 keeps the
            // restore step on a valid position.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    // The playback state name and current track index are stored only when a
                    // playlist exists, while listIndex is stored in every case.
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
     * Cancelled and cleared in onStop; onPostExecute checks isCancelled, so a cancelled run never
     * refreshes the adapter.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text; reset to 0 whenever new info is shown, saved only
     * while the dialog is visible, and applied through a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo* strings are the dialog 2 contents; onPrepareDialog hides any section whose
     * string is null or empty, so "" means "no such field".
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched for the progress dialog (id 3); it is saved as a
     * parcelable so a recreated activity restarts the fetch, and it is cleared when a result,
     * failure or cancel arrives.
     */
    AudioItem pendingItem;
    /**
     * The running metadata fetch, kept so onDestroy and the progress dialog's cancel handler can
     * stop it with cancel(true).
     */
    TrackInfoTask metadataTask;
    /**
     * Uri of the last stream whose info page could not be used; volatile so a write made on
     * whatever thread calls ItemCallback.onError is seen when isNewHtml reads it on the main
     * thread.
     */
    volatile String lastBadHtml;

    // Brings the cache states of the playlist items in line with the files and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground and onPostExecute dereference it without
         * a null check.
         */
        Audio220216 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the cast holds; the adapter is redrawn
            // only when some cache state actually changed.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Reconciles each playlist item's cache record with the files on disk and, when a playback
         * service is bound, with what that service is doing; it returns true when any record was
         * changed so the list can be redrawn.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Without both a playlist and a cache service there is nothing to reconcile and the
            // task reports no change.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Both preference flags are read once per run, so every item in this pass is
                // judged against the same setting even if it changes meanwhile.
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    // When the service plays a different playlist, AudioItem.empty() becomes the
                    // comparison target, so no item here is treated as current.
                    boolean usingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = usingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every item, so a cancel in onStop ends the
                    // pass early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrent = audioItem.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // An item marked downloaded whose file is gone, or whose cache is
                                // disabled, loses the flag, so the list stops offering it as
                                // local.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when queueing is allowed
                                // and the item is downloadable and not a live stream; queued
                                // entries that fail these tests stay queued.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!usingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item is marked STREAMING or PLAYING while the service
                            // plays and PAUSED while paused; a stopped service leaves its record
                            // as it was.
                            if (usingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a bound service only the downloaded flag and DOWNLOADED state are
                    // reconciled; the continue statements skip items that already agree with the
                    // disk, and every other tracked item counts as changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(changed);
        }
    }

    /**
     * After the base class handles the delayed ad load, the content ad is loaded again into
     * contentAdLayout, the same slot onCreate fills.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder; the service comes from its reference and may be
            // null, which the later checks tolerate.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            refreshPlaybackUi();
            // A service already paused on this playlist starts the blinking time label at once,
            // matching what a Paused broadcast would do.
            if (audioService != null && isCurrentPlaylistPlaying() && audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service without tracks is handed this playlist but told not to start on its
                // own, so binding never starts playback by itself.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                else if (playlist.isSamePlaylist(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(svcPlaylist);
                    }
                }

                boolean isUsingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play may only take over a stopped service, or one paused on another
                // playlist; anything playing, or paused on this playlist, is never interrupted.
                boolean canAutoPlay = audioService.isStopped() ||
                        (audioService.isPaused() && !isUsingPlaylist);
                // An explicit AutoPlayTrack index wins over the plain pending flag. Example:
                // started with AutoPlayTrack 3 and a stopped service, track 3 plays; either way
                // both flags are cleared, so auto-play happens at most once.
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Runs even when no playlist exists yet, since the indicators come from the saved
            // preferences rather than from the playlist.
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService still points at the old object until
            // onDestroy.
            serviceBound = false;
        }
    };
    /**
     * True between the cache service connection callbacks.
     */
    private boolean cacheBound;
    /**
     * Null unless cacheConnection has connected; download, delete and cache-sync code falls back
     * to sending intents to AudioCacheService, or skips the work, when it is null.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Once connected, the service is pointed at the shared "audio_cache.dat" file and then
            // preloads this activity's own cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio220216_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Dropping the connection also drops cacheServiceHandle.
            cacheBound = false;
            cacheServiceHandle = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService, the two
     * results that follow a setAsSound request.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the results of the playlist manager service, which returns playlists through
     * Audio220216_PlaylistManager.getCurrentPlaylist rather than inside the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Worked out before the playlist field is replaced: true when the service has no
                // playlist or holds the same one as the old field, in which case the service is
                // switched to the new instance below.
                boolean serviceUsingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(playlist)));

                // The saved shuffle and repeat choices override whatever modes the loaded file
                // held.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist loadedPlaylist = Audio220216_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service sync runs before the list refresh so the adapter already shows
                    // the track the service is playing; the loaded playlist is then saved back
                    // through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    savePlaylist();
                    if (serviceUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlaybackUi();
                    // As in onServiceConnected, a service paused on this playlist starts the
                    // blinking time label.
                    if (audioService != null && isCurrentPlaylistPlaying() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // When the manager reports that no stored playlist was loaded, the playlist is
                // rebuilt by expanding the resource arrays instead.
                expandPlaylist();
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as a loaded playlist, but nothing is saved here, since
                // expandPlaylist already asked the manager to save after expanding.
                boolean serviceUsingPlaylist = (audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist()
                                .isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist expandedPlaylist = Audio220216_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIndicators();
                    if (serviceUsingPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Refresh progress ends whether or not an expanded playlist was returned.
                hideRefreshItem();
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // The status extra must hold a PlaylistStatus constant name, since valueOf throws
                // otherwise; only ERROR_EXPANDING has a visible effect, ending the refresh
                // progress.
                String status = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                    }
                }
            }
        }
    }

    private PlaylistManagerReceiver playlistManagerReceiver;

    @Override
    protected void onStart() {
        // The player type preference is re-read on every start, so a change made elsewhere applies
        // when the user returns.
        super.onStart();

        streamType = PodcastPreferences.getPlayerType(this);

        // Binding happens only when no connection exists and no bind is in flight;
        // BIND_AUTO_CREATE creates the service if needed and the connection callback does the
        // rest.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so every start registers each receiver exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter2 = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR");
            intentFilter2.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter2);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter3 = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter3);
            }
        }

        // Runs with whatever service state is known; before the connection arrives, audioService
        // is usually null and the controls show the idle state.
        refreshPlaybackUi();
    }

    /**
     * Rebuilds the controls from the service: enabled and filled when the service holds this
     * playlist, otherwise reset to an idle "0:00 / no track" state with the list redrawn.
     */
    private void refreshPlaybackUi() {
        // Looked up on every call because onStop sets seekBar to null.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service's now-playing text replaces the title only when no title view
                    // exists yet, no status has been set, or the status is the no_track
                    // placeholder, so a title set by a broadcast is kept.
                    if (trackTitleView == null ||
                            statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // A position of -1 means the service cannot report one; the bar and label then
                    // show the start of the track.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int dur = audioService.getDuration();
                    setTotalTimeText((dur != -1) ? TimeFormatter.format(dur) : "0:00");

                    // The updater is scheduled only while the service plays; it then reschedules
                    // itself every second.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Called when the user changes the position using seek bar
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only moves made by the user seek, so the updater's own setProgress calls
                        // never feed back into the service; a drag while another playlist plays
                        // moves just the label.
                        if (fromUser && audioService != null) {
                            if (isCurrentPlaylistPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
            else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));

                stopBlink();

                // recyclerView is used without a null check here, so this branch relies on
                // onCreate having found it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancel the metadata task, if running.
        if (metadataTask != null) {
            // cancel(true) may interrupt the running fetch; clearing pendingItem as well prevents
            // the progress dialog from starting a new one.
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        // The activity stops referring to the service; the binding itself is released in onStop.
        audioService = null;

        if (blinkController != null) {
            blinkController.stop();
        }

        super.onDestroy();
    }

    /**
     * The playlist is passed through the manager's static setter before the service starts,
     * because the intent carries only the file name; the outcome arrives as PLAYLIST_SAVED or
     * ERROR.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.action.SAVE",
                null, this, Audio220216_PlaylistManager.class);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
                "Audio220216_playlist.json");

        Audio220216_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The manager loads "Audio220216_playlist.json" if it is no older than maxAgeMillis and
     * answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR; onCreate passes 0 while track
     * info is shown or fetched, otherwise 24 hours (60*60*24*1000 = 86,400,000 ms).
     */
    private void loadPlaylistFile(long maxAgeMillis) {
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.action.LOAD",
                null, this, Audio220216_PlaylistManager.class);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
                "Audio220216_playlist.json");
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // The manager starts from a playlist built without loadFromResources, set as its current
        // playlist before the service starts; the tracks come from the four resource arrays in the
        // extras. The result arrives as PLAYLIST_EXPANDED or ERROR.
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220216.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio220216_PlaylistManager.class);
        // The starting playlist carries this activity's storage key, the saved modes and its class
        // name; the storage key must match the one onCreate uses when building directly from
        // resources.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio220216/playlist_693459_417767_220216";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio220216_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio220216_track_files);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio220216_track_titles);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio220216_track_descriptions);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio220216_track_types);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
                "Audio220216_playlist.json");
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Progress is shown after the request is sent and is hidden when PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status arrives.
        showRefreshItem();
    }

    /**
     * True whenever the service holds the same playlist as this activity, whether it is playing,
     * paused or stopped; the controls, seeking and broadcasts are all gated on this.
     */
    private boolean isCurrentPlaylistPlaying() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * The adapter is created once and afterwards only given the new playlist, so its row layout
     * and listeners persist across reloads.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio220216);
            recyclerView.setAdapter(adapter);
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the "listIndex" stored by savePlaybackState, or to row 0 when none was
        // stored.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = 0;
            listIndex = prefs.getInt("listIndex", listIndex);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Same one-shot auto-play rule as onServiceConnected; whichever of the two first has both
        // a playlist and a service consumes the request.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isUsingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isUsingPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending) {
                boolean isUsingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isUsingPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is re-synced on return: a last status of EXPANDED expands
        // again, SAVED reloads the file if it is at most a day old, and any other status does
        // nothing.
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio220216_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylistFile(60 * 60 * 24 * 1000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int barColor, int textColor) {
        // -1 means no bar colour was found, leaving the controls' background as it was; the text
        // colour is passed on, where -1 means "take it from the theme".
        if (barColor != -1) {
            toolbarColor = barColor;
            LinearLayout musicControlsLayout = findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(textColor);
    }

    /**
     * SEQUENTIAL redraws the shuffle icon with the secondary tint, SHUFFLE keeps the current icon
     * with the primary tint, and any other mode falls back to the inactive look.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                case SHUFFLE:
                    color = primaryColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the local and service playlists, redraws the indicator and persists the
     * mode as "PLAYLIST_MODE"; the toast appears only for a non-empty message, so menu choices,
     * which pass null, stay silent.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // Only SHUFFLE reorders the playlist here; switching to SEQUENTIAL changes just the
            // mode field.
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
            // The service playlist is shuffled on its own only when there is no local playlist, or
            // when hasSameOrder reports that the two differ.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        // The indicator follows the requested mode even when neither playlist exists, and the
        // preference is written regardless.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF draws the plain repeat icon in the secondary tint, ONE_TRACK draws the repeat-one icon
     * and ALL_TRACKS the plain icon, both in the primary tint; unknown values fall back to the
     * inactive look.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView view = findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The mode goes to the service through its setter and to the local playlist directly, then the
     * indicator and the "REPEAT_MODE" preference are updated.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences sharedPreferences = getPrefs();
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Both indicators are read from the saved preferences, so they show the persisted choice even
     * before any playlist exists.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    // Moves the current track of the new playlist to the track the service is playing and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Without a service or a new playlist nothing happens; a service that holds no playlist
        // simply receives the new one.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Shared playlist state is reset before the comparison.
                Playlist.resetShared();
                // When the service's playlist neither matches the current field nor is the same
                // playlist as the new one, the service keeps its own playlist and the method
                // returns without handing anything over.
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept only if it still points at the item the
                    // service is playing; otherwise the item is looked up in the new playlist,
                    // first as an item and then by uri. Example: the service plays uri X, which
                    // sits at index 7 after a reload, so the new playlist's current index becomes
                    // 7.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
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
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show the
                // right playing or paused marks.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Empty or null messages are ignored; otherwise the shared Toast gets the new text and is
     * shown.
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

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position survives any way the activity goes away.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pendingItem is stored only while a fetch is outstanding; onCreate treats its presence as
        // "info was being fetched".
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        // The key "LastBad7Html" must match the one read back in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is shown; otherwise the
        // last stored offset is not written.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause clears it
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Maps the sound type codes 1, 2 and 4 to their names; any other value throws
     * IllegalArgumentException, which is why menu group 3 is turned into type 4 before reaching
     * setAsSound.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony for ringtones (type 1); only when all pass is SetRingtoneService
     * started with the item, the playlist folder and the type.
     */
    private void setAsSound(int index, int type) {
        boolean hasExternalStorage;
        // "mounted" is the value of Environment.MEDIA_MOUNTED; every other storage state blocks
        // the request.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            hasExternalStorage = true;
        }
        else {
            hasExternalStorage = false;
        }
        if (!hasExternalStorage) {
            String sound = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            sound), Toast.LENGTH_LONG).show();
        }
        else if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.source.isLiveStream()) {
                    String sound = getSoundTypeName(type);
                    Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                    sound), Toast.LENGTH_LONG).show();
                }
                else if (!hasTelephony() && type == 1) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                            .show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called by the stream listener and for a known bad stream. The task and pending item are
     * cleared first, so a later cancel does nothing. The dialog work is posted to handler, which
     * was created on the main thread together with the activity.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo result) {
        // Clearing the task and pending item first means the progress dialog's cancel handler and
        // onDestroy find nothing left to cancel.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the result is shown, so only one of
                    // the two dialogs is on screen.
                    removeDialog(3);
                    // The empty marker is compared by reference; both null and TrackInfo.empty()
                    // lead to a title-only dialog with no stream section.
                    if (result != null && result != TrackInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title is appended after a blank line. Example: item
                        // "Radio One" with song "Song A" gives "Radio One", two line separators,
                        // then "Song A".
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // A status other than 0 reads as online; the listener counts and bitrate
                        // are formatted into the resource strings one per line.
                        String isOnline = getString((result
                                .status != 0) ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        int currentListeners = result.currentListeners;
                        int uniqueListeners = result.uniqueListeners;
                        int peakListeners = result.peakListeners;
                        int maxListeners = result.maxListeners;
                        int bitrate = result.bitrate;
                        String info = isOnline + lineSeparator + getString(
                                R.string.metadata_current_listeners,
                                currentListeners, uniqueListeners) + lineSeparator + getString(
                                R.string.metadata_peak_listeners,
                                peakListeners) + lineSeparator + getString(
                                R.string.metadata_max_listeners,
                                maxListeners) + lineSeparator + getString(
                                R.string.metadata_bitrate,
                                bitrate);
                        trackInfoShoutcast = info;
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Streams carry no tags, so artist, album and year are cleared;
                    // onPrepareDialog then hides those sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Dialog 2 is the track info view and dialog 3 the indeterminate progress dialog shown while
     * details are fetched; content for both is set in onPrepareDialog, which runs on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case 3:
            {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes the dialog,
                        // so the next request builds a fresh one; with no task running, the dialog
                        // just closes.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Exactly one of play and pause is visible: pause only when the caller reports playing and the
     * service holds this playlist. Example: playing true while the service plays another playlist
     * shows play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean active = (playing && isCurrentPlaylistPlaying());

        // If there's no play button in the layout, find it now.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        // If there's no pause button in the layout, find it now.
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True only for a non-null uri different from the last failing one; a null uri reads as not
     * new.
     */
    private boolean isNewHtml(String html) {
        String lastBad = lastBadHtml;
        if (html != null && (!html.equals(lastBad))) {
            return true;
        }
        return false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each section (artist, album, year, stream, description) is shown with its heading and
        // divider only when its text is non-empty, otherwise all three are hidden.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty title is replaced by the "no title" string rather than leaving the
                    // header blank.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after this prepare pass, once the
                            // description text has been set on the view.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // The fetch for pendingItem starts each time the progress dialog is prepared. Without
            // a pending item, the dialog is removed from a posted runnable rather than during
            // prepare, with a toast.
            final AudioItem item = pendingItem;
            // Live streams fetch stream info through MetadataFetchTask; other items read tags,
            // from the asset when the item is an asset and over HTTP otherwise.
            if (item != null) {
                if (item.source.isLiveStream()) {
                    // A live stream whose uri failed last time (lastBadHtml) shows empty info at
                    // once instead of being fetched again. A fetch whose page is unusable records its
                    // uri here.
                    if (isNewHtml(item.uri)) {
                        // pendingItem is set again so a recreation during the fetch restarts it.
                        pendingItem = item;
                        MetadataFetchTask fetchTask = new MetadataFetchTask(new ItemCallback(this, item));
                        metadataTask = fetchTask;
                        fetchTask.execute(new String[] {
                                item.uri
                        });
                    }
                    else {
                        // showTrackInfo posts its work, so the progress dialog is removed just
                        // after this prepare pass finishes.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                }
                else {
                    // Both tag tasks report to TagsCallback, which fills the dialog fields for
                    // this item.
                    pendingItem = item;
                    MetadataCallback listener = new TagsCallback(this, item);

                    if (item.isAsset()) {
                        AssetMetadataTask fileTask = new AssetMetadataTask(listener);
                        metadataTask = fileTask;
                        try {
                            String fileName = item.uri;
                            // Assets are opened inside the playlist folder when one is set.
                            // Example: folder "audio" and uri "a.mp3" open "audio/a.mp3".
                            String audioFolderName = (playlist != null) ? playlist.folder : null;
                            if (audioFolderName != null && !"".equals(audioFolderName)) {
                                fileName = audioFolderName + "/" + fileName;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            fileTask.execute(new AssetFileDescriptor[] {
                                    afd
                            });
                        }
                        catch (IOException e) {
                            // When the asset cannot be opened, the fetch is abandoned and a
                            // title-and-description dialog is posted instead of failing silently.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TitleOnlyRunnable(this, item));
                            }
                            return;
                        }
                    }
                    else {
                        HttpMetadataTask streamTask = new HttpMetadataTask(listener);
                        metadataTask = streamTask;
                        streamTask.execute(new String[] {
                                item.uri
                        });
                    }
                }
            }
            else if (handler != null) {
                // A prepared progress dialog with no item, as after a recreation that lost it, is
                // removed from a posted runnable with an error toast.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Receives the MetadataFetchTask result for one item and forwards it to Audio220216.
     */
    static final class ItemCallback implements MetadataFetchTask.TrackInfoListener {
        final Audio220216 owner;
        final AudioItem item;

        /**
         * Holds the owning activity and the item so the result can be shown for exactly the item
         * that was requested.
         */
        ItemCallback(final Audio220216 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(final TrackInfo info) {
            // Whatever thread calls this, showTrackInfo posts its dialog work through the
            // activity's handler.
            owner.showTrackInfo(item, info);
        }

        @Override
        public final void onError(final String url, final int code) {
            // Only codes -3 and -1 keep the failing uri in lastBadHtml. Other codes are ignored.
            if (code == -3) {
                // The stored uri makes isNewHtml return false for it, so the next request for that
                // stream shows empty info instead of fetching again.
                owner.lastBadHtml = url;
            }
            else if (code == -1) {
                owner.lastBadHtml = url;
            }
        }
    }

    /**
     * Receives tag metadata for non-stream items and fills the track info fields; unlike
     * showTrackInfo, it calls removeDialog and showDialog directly rather than posting to the
     * handler.
     */
    static final class TagsCallback implements MetadataCallback {
        final Audio220216 owner;
        final AudioItem item;

        TagsCallback(final Audio220216 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(final TrackMetadata metadata) {
            owner.removeDialog(3);
            owner.metadataTask = null;
            owner.pendingItem = null;
            owner.trackInfoTitle = item.title;
            // Null metadata still opens the dialog, with empty artist, album and year, so those
            // sections are hidden.
            if (metadata != null) {
                owner.trackInfoArtist = metadata.artist;
                owner.trackInfoAlbum = metadata.album;
                owner.trackInfoYear = metadata.year;
            }
            else {
                owner.trackInfoArtist = "";
                owner.trackInfoAlbum = "";
                owner.trackInfoYear = "";
            }
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.trackInfoScrollY = 0;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when an asset file cannot be opened; shows the item's title and description only,
     * after clearing the fetch state and removing the progress dialog.
     */
    static final class TitleOnlyRunnable implements Runnable {
        final Audio220216 owner;
        final AudioItem item;

        TitleOnlyRunnable(final Audio220216 owner, final AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            owner.metadataTask = null;
            owner.pendingItem = null;
            owner.trackInfoScrollY = 0;
            owner.trackInfoTitle = item.title;
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
            owner.trackInfoShoutcast = "";
            owner.trackInfoDescription = item.description;
            owner.showingTrackInfo = true;
            owner.showDialog(2);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no item to fetch; it removes that dialog
     * and tells the user with a long toast.
     */
    static final class TrackInfoErrorRunnable implements Runnable {
        final Audio220216 owner;

        TrackInfoErrorRunnable(final Audio220216 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            owner.removeDialog(3);
            Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    private void setTrackTitle(String textTitle) {
        // statusText is updated even when no title view exists, so later comparisons see the
        // latest text.
        statusText = textTitle;

        // The view is looked up lazily because onStop and playTrackAt set trackTitleView to null
        // to force a fresh lookup.
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(textTitle);
        }
    }

    private void setCurrentTimeText(String textTime) {
        // Found on first use; the same reference is used by the blink runnable and stopBlink.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(textTime);
        }
    }

    private void setTotalTimeText(String textTime) {
        // Found on first use and kept for later calls.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(textTime);
        }
    }

    /**
     * Cleared when the cache service disconnects.
     */
    private AudioCacheListener cacheServiceHandle;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        // Play hands this playlist to the service and sends the play action with the playlist's
        // current index (0 without a playlist); pause and stop only send the service's actions.
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, Audio220216.this, audioService.getClass());
                    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, Audio220216.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, Audio220216.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist it moves itself; otherwise only the local
                // cursor moves and the list is redrawn, and nothing starts playing.
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, Audio220216.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToPrevious();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, Audio220216.this, audioService.getClass());
                    startService(intent);
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast
                                .LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on
                // the playlist field.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    applyShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each step with a toast
                // naming the new mode.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                switch (repeatMode) {
                    case OFF: {
                        applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's group id encodes the action and its item id the list position, which
        // onContextItemSelected decodes; invalid positions get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony, matching the check setAsSound makes later.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the list position set when the menu was built; -1 goes straight to the
        // base class.
        int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                // Groups 1 to 3 first need the WRITE_SETTINGS grant (via the settings screen,
                // request 50) and then the storage permission; group 3 becomes sound type 4
                // further down the chain.
                case 1: {
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(1, index);
                        }
                        else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
                }

                case 2: {
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(2, index);
                        }
                        else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                }

                case 3: {
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setWithStoragePermission(3, index);
                        }
                        else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                }

                case 4: {
                    if (canShare) {
                        String description = "";
                        Intent sendIntent = null;

                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                description = describeItem(audioItem);
                                // describeItem yields exactly the "listening to" text with an
                                // empty description when the item has neither title nor uri; the
                                // app name then fills the gap.
                                if (description.equals(getString(R.string.listening_to, ""))) {
                                    String appName = AppInfo.getAppName(this, shareSourceId);
                                    description = getString(R.string.listening_to, appName);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, description);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // Without a send intent, for example with no playlist, the case falls
                        // through to the final return true after its toast.
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                            return true;
                        }
                    }
                    break;
                }

                // Info requests store the item and open the progress dialog, whose prepare step
                // starts the fetch.
                case 6: {
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.source.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    return true;
                }

                // Groups 11 to 19 are not added by onCreateItemContextMenu; each acts on the item
                // at the given position when such an entry is selected.
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            // The play intent is wrapped in a PendingIntent under a fresh request
                            // code, together with a second PendingIntent that reloads the playlist
                            // file, so the download can start playback once it finishes.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            final String title = audioItem.title;
                            {
                                Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.PLAY",
                                        null, Audio220216.this, AudioService.class);
                                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                                if (currentPlaylist != null) {
                                    playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_ID",
                                            currentPlaylist.playlistId);
                                }
                                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio220216_PlaylistManager.getActionPrefix());
                                if (title != null && !title.isEmpty()) {
                                    playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio220216_PlaylistManager.createLoadIntent(Audio220216.this, "Audio220216_playlist.json");
                                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio220216.this, IdGenerator.nextId(), loadIntent, 0));
                                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                // Downloads go straight to the bound cache service when one
                                // exists; otherwise a DOWNLOAD intent carries the uri and the
                                // autoplay intent.
                                if (pendingIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                                    }
                                    else {
                                        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD",
                                                null, Audio220216.this.getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", true);
                                        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT", pendingIntent);
                                        startService(intent);
                                    }
                                }
                                else {
                                    Toast.makeText(Audio220216.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                }

                // Download only, without autoplay; live streams and non-downloadable items fall
                // through to break.
                case 12: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.source.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD",
                                        null, Audio220216.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                case 13: {
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                        return true;
                    }
                    break;
                }

                case 14:
                case 15: {
                    playTrackAt(index);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    return true;
                }

                // Pause, stop (group 17) and rewind (group 18) affect the service only when the
                // selected row is the current track of the playlist the service holds.
                case 16: {
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = false;
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (currentPlaylist) {
                            currentTrack = playlist.isCurrentIndex(index);
                        }
                        if (currentPlaylist && currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, Audio220216.this, audioService.getClass());
                            startService(intent);
                        }
                        return true;
                    }
                    break;
                }

                case 17: {
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = false;
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (currentPlaylist) {
                            currentTrack = playlist.isCurrentIndex(index);
                        }
                        if (currentPlaylist && currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, Audio220216.this, audioService.getClass());
                            startService(intent);
                        }
                        return true;
                    }
                    break;
                }

                // Rewinding also resets the stored cache progress for that uri, whether or not it
                // is the playing track, and then redraws the list.
                case 18: {
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = false;
                        boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (currentPlaylist) {
                            currentTrack = playlist.isCurrentIndex(index);
                        }
                        if (currentPlaylist && currentTrack) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            }
                            currentTrack = true;
                        }
                        else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                            currentTrack = true;
                        }

                        if (currentTrack) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }

                // Deleting a cached file goes to the bound cache service, or through a DELETE
                // intent when none is bound.
                case 19: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(audioItem.uri);
                            }
                            else {
                                Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE",
                                        null, Audio220216.this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;
                }

                default: {
                    return super.onContextItemSelected(item);
                }
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        // Every recognised group that breaks without acting still reports the selection as
        // handled.
        return true;
    }

    /**
     * Registered in onStart and set to null in onStop after unregistering.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * -1 means "derive from the toolbar theme"; when the theme attribute is missing, primaryColor
     * keeps its previous value.
     */
    private void applyThemeColors(int textColor) {
        if (textColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }

        // The secondary tint starts equal to the primary one and is replaced by a theme-derived
        // variant only when the toolbar theme exists.
        secondaryColor = primaryColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), primaryColor);
        }

        // Play, pause, previous, next, the title and both time labels take the primary tint; the
        // shuffle and repeat indicators take the secondary tint until their mode is applied.
        ImageView buttonImage = findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView timeText = findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }

        buttonImage = findViewById(R.id.prev);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = findViewById(R.id.next);
        if (buttonImage != null) {
            buttonImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        buttonImage = findViewById(R.id.indicator_shuffle);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = findViewById(R.id.indicator_repeat);
        if (buttonImage != null) {
            buttonImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        timeText = findViewById(R.id.time_total);
        if (timeText != null) {
            timeText.setTextColor(primaryColor);
        }
    }

    /**
     * The view references below are looked up lazily; onStop clears trackTitleView and seekBar so
     * they are found again after a restart.
     */
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the broadcast manager must exist before onStart registers receivers, and
        // the views must be found before any playlist is shown.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio220216_activity_title);

        ViewStub viewStub = findViewById(R.id.music_controls);
        if (viewStub != null) {
            // setInflatedId(-1), which is View.NO_ID, leaves the inflated root with its own id
            // from the music_controls layout.
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(-1);
            View musicControls = viewStub.inflate();
            if (musicControls == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Every control is wired to this activity's onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(Audio220216.this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(Audio220216.this);
        }

        ImageButton button = findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(Audio220216.this);
        }

        button = findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(Audio220216.this);
        }

        button = findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(Audio220216.this);
        }

        button = findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(Audio220216.this);
        }

        // The recycler is used without a null check, here and in later methods, so audio_main must
        // contain it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        if (shareSourceId == -1) {
            shareSourceId = AppInfo.getDefaultTextId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track info and status fields; gettingTrackInfo becomes true when the dialog
        // was showing or a fetch was pending, which later forces a fresh playlist load.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is requested only on a first launch that did not come from a notification, so
        // rotations and notification taps never restart playback.
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the manager is idle, an expandable playlist is loaded from file (maximum age 0
        // after a track info state, else a day) and a plain one is built at once from the four
        // resource arrays.
        if (!Audio220216_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio220216_track_types, R.array.Audio220216_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylistFile((!showingTrackInfo && !gettingTrackInfo) ?
                        60 * 60 * 24 * 1000L : 0L);
            }
            else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.storageKey = "Audio220216/playlist_693459_417767_220216";
                Playlist.PlaylistExpander withResources = expander.loadFromResources(this,
                        R.array.Audio220216_track_files,
                        R.array.Audio220216_track_titles,
                        R.array.Audio220216_track_descriptions,
                        R.array.Audio220216_track_types);
                withResources.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                withResources.shuffleMode = getSavedShuffleMode();
                withResources.repeatMode = getSavedRepeatMode();
                withResources.ownerClassName = getClass().getName();
                playlist = withResources.build();
                refreshList();
            }
        }
        else {
            // The manager is already loading or expanding; its broadcast will deliver the
            // playlist. On a fresh start the expandable flag is recomputed, and a running
            // expansion shows progress.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio220216_track_types, R.array.Audio220216_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio220216_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            lastRotation = defaultDisplay.getRotation();
        }

        // Theme colours are applied last, after the controls have been inflated.
        applyThemeColors(-1);
    }

    /**
     * Builds the share text for an item: the title, any of album, artist and year in brackets
     * joined by ", ", then the uri when it is shareable. Example: title "Song", artist "Band",
     * year "1999" gives "Song (Band, 1999)".
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }

                if (item.hasShareableUri()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }

                description = title;
            }
            else {
                String baseUri = item.uri;
                if (baseUri != null && baseUri.length() > 0) {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * True only when a cache service is bound, the name is non-empty and the file exists at the
     * path the service reports.
     */
    private boolean hasCachedFile(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCachePath(fileName)).exists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Request codes are the menu groups 1 to 3; group 3 maps to sound type 4. pendingItemIndex
        // supplies the position, and both pending fields are cleared afterwards for every request
        // code.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * The pending fields are set first so the rationale dialog and the permission result can still
     * find the type and position.
     */
    private void setWithStoragePermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When a rationale is due, the request is made only after the user confirms;
            // cancelling or declining clears the pending fields.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(
                                        Audio220216.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                        pendingRequestCode);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }

                            default: {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
            }
            else {
                // Without a rationale the system request uses the type itself as its request code,
                // which onRequestPermissionsResult maps back.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        }
        else {
            // Already granted: the sound is set at once (group 3 as type 4) and the pending fields
            // are cleared.
            switch (type) {
                case 1: {
                    setAsSound(index, 1);
                    break;
                }

                case 2: {
                    setAsSound(index, 2);
                    break;
                }

                case 3: {
                    setAsSound(index, 4);
                    break;
                }
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Shows an explanation first; confirming opens the system write-settings screen for this
     * package with request code 50, which onActivityResult picks up.
     */
    private void requestWriteSettingsPermission(int type, int index) {
        pendingRequestCode = type;
        pendingItemIndex = index;

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.brametix.mastermuraibatuaudiotrack"));
                        startActivityForResult(intent, 50);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }

                    default: {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * The same listener serves both buttons and tells them apart by the which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // On return from the write-settings screen, the flow moves on to the storage permission
        // step only if the grant was given and both pending fields are still set.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setWithStoragePermission(pendingRequestCode, pendingItemIndex);
                }
            }
            else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, which keeps share on the toolbar; with
        // showShareMenu false the item is removed.
        if (showShareMenu) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a progress request made before the menu
        // existed is replayed now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        int id = item.getItemId();
        // The share text prefers the service's now-playing text, excluding the no_track
        // placeholder, plus a shareable uri; otherwise it uses the playlist's current item, and
        // finally the app name.
        if (id == R.id.share) {
            String description = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title
                        .equals(getString(R.string.no_track))) {
                    description = getString(R.string.listening_to, title);
                }

                AudioItem playingItem = audioService.getCurrentItem();
                if (playingItem != null && playingItem.hasShareableUri()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += playingItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                description = describeItem(playlist.getCurrentItem());
            }

            if (description.length() == 0) {
                String appName = AppInfo.getAppName(this, shareSourceId);
                description = getString(R.string.listening_to, appName);
            }

            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, description);

            startActivity(sendIntent);

            handled = true;
        }
        else if (id == R.id.refresh) {
            savePlaybackState();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Audio220216.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.repeat_mode_off) {
            // The repeat choices count as handled only with a playlist; the shuffle choices are
            // applied but leave handled false, so the base class also sees them.
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.shuffle_mode_off) {
            applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                    .show();
            handled = true;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entries that match the saved modes each time the menu opens, so they
        // follow changes made with the indicator buttons.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                MenuItem modeItem = subMenu.findItem(
                        (mode == Playlist.ShuffleMode.SEQUENTIAL) ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode mode = getSavedRepeatMode();

                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }
                }

                MenuItem modeItem = subMenu.findItem(id);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The local current index changes first; the item is taken from the adapter, and without an
     * item or a service nothing plays.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            // Sending the play intent through startService keeps the service running; when not
            // bound yet, the same intent is also used to bind so the connection callback refreshes
            // the UI.
            Intent intent = new Intent(audioService.getPlayAction(), null, Audio220216.this, audioService.getClass());
            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);
            startService(intent);
            // Cleared so the next title update looks the view up again.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Updates the seek bar and time label and reschedules itself every 1000 ms while the service
     * plays; the chain ends once playback stops or onStop sets seekBar to null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null && seekBar != null) {
                int pos = audioService.getCurrentPosition();
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Reflects service broadcasts in the controls, ignoring every one that arrives while the
     * service holds another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentPlaylistPlaying()) {
                return;
            }

            if ("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra(
                        "com.brametix.mastermuraibatuaudiotrack.extra.STATE");
                intent.getIntExtra(
                        "com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                // The state extra must name a PlaybackState constant, since valueOf throws
                // otherwise.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // Preparing already shows pause and resets the progress to 0:00 before any
                    // position is known.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Playing: {
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }
                    // Paused keeps the current position and starts the blinking time label.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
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
                        stopBlink();
                        // On stop, a real title is cleared to "" while the no_track placeholder is
                        // kept.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // The list is redrawn after every state change so row marks follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.brametix.mastermuraibatuaudiotrack.extra.NOW_PLAYING_TEXT");
                // Empty now-playing text becomes the no_track placeholder; while the service is
                // stopped, a real title is cleared instead of being replaced by the new text.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                }

                setTrackTitle(nowPlaying);
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR".equals(action)) {
                // Service errors replace the track title with the message.
                String errorMessage = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Audio220216_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also resets serviceStarted, so the next onStart binds again.
        if (serviceBound || serviceStarted) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarted = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // These views are dropped so they are looked up again after a restart.
        trackTitleView = null;
        seekBar = null;

        // Any refresh progress is hidden, and its deferred request cleared, when the activity
        // leaves the screen.
        hideRefreshItem();
    }
}
