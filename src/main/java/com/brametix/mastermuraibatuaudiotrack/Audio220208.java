/*
 * Shows an audio playlist in a RecyclerView and drives a bound AudioService for playback,
 * mirroring its state in the play/pause buttons, seek bar, time labels and title. When the
 * resource arrays describe an expandable playlist, Audio220208_PlaylistManager loads or expands it
 * in a service, and the result arrives by local broadcast in PlaylistManagerReceiver, which
 * replaces the playlist field. Otherwise the playlist is built directly from the arrays in
 * onCreate. onStart binds the player service and registers three receivers, and onStop undoes
 * both; onServiceConnected reconciles the activity's playlist with the service's and may auto-play
 * a track. Row context menus lead to track info dialogs, ringtone setting behind permission
 * checks, sharing and cache actions, while shuffle and repeat modes are kept in shared preferences
 * and pushed into both playlists.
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
import android.graphics.drawable.Drawable;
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so every row action is routed back into playTrackAt or
 * onContextItemSelected here.
 */
public class Audio220208 extends
    AndromoActivity
    implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance; isParentReachable queries it.
     */
    private static ActivityHelper activityHelper = new ActivityHelper();

    /**
     * Set in onCreate; every receiver registration in onStart and every unregistration in onStop
     * goes through it, so it must exist before onStart runs.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * A non-null receiver means it is registered. onStart creates and registers it only while it
     * is null, and onStop unregisters and nulls it, so each start/stop cycle registers it at most
     * once.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * -1 means the id has not been looked up yet; onCreate fills it from AppInfo, and the share
     * actions use it for the app-name fallback text.
     */
    int defaultShareTextId = -1;

    /**
     * The playlist shown in the list. It is null until onCreate builds it or a manager broadcast
     * delivers it, and onServiceConnected may replace it with the service's own instance when both
     * describe the same playlist.
     */
    private Playlist playlist;
    private AudioCacheListener serviceConnectionCache;
    private TextView trackTitleView;
    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing. It is saved
     * across recreation and compared against the no_track string to decide whether the title may
     * be overwritten.
     */
    private String statusText;
    private TextView timeCurrentView;
    private TextView timeTotalView;

    /**
     * True when the track arrays describe a playlist that the manager service must load or expand;
     * it decides whether onCreate loads, onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh launch that did not come from the notification. It is consumed once,
     * either in refreshPlaylistView or in onServiceConnected, whichever first has both a playlist
     * and a service.
     */
    private boolean autoPlayPending;
    /**
     * Index taken from the "AutoPlayTrack" launch extra; -1 means none. When set it wins over
     * autoPlayPending and is reset to -1 once used, whether or not the track was actually started.
     */
    private int autoPlayTrackIndex = -1;

    // Request id of the pending ringtone/notification/alarm request.
    private int pendingPermissionIndex = -1;
    // Playlist index of the track for the pending request.
    private int pendingPermissionExtra = -1;
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so quick successive mode toggles replace the visible text
     * instead of queuing several toasts.
     */
    private Toast toast = null;

    private int toolbarColor;
    /**
     * Default control colors until applyThemeColors runs: accentColor tints play, pause, prev,
     * next and the time and title texts, iconColor tints the shuffle and repeat indicators when
     * they are inactive.
     */
    private int accentColor = 0xdfffffff;
    private int iconColor = 0xdfffffff;

    /**
     * serviceBound becomes true when the connection arrives; serviceStarted becomes true as soon
     * as bindService is called. onStart binds only when both are false, and onStop unbinds when
     * either is true, which also covers a bind issued but not yet connected.
     */
    private boolean serviceBound = false;
    private boolean serviceStarted = false;
    /**
     * Set by cacheConnection when the cache service connects and cleared on disconnect.
     */
    private boolean cacheBound;
    /**
     * These flags gate both which context menu entries are added and whether the matching handlers
     * act.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuVisible = true;
    /**
     * Records a spinner request made while the refresh menu item did not exist yet;
     * onCreateOptionsMenu replays it. It is also saved across recreation.
     */
    private boolean progressRunning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    private boolean titleBlinkOn = false;
    /**
     * Null when the menu has not been created or the refresh item was removed; showRefreshItem and
     * hideRefreshItem test it before touching the action view.
     */
    private MenuItem refreshMenuItem;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * Looked up again by updatePlaybackUi and resetSeekBar, and nulled in onStop, so a stale view
     * from a stopped activity is not updated.
     */
    private SeekBar seekBar;

    /**
     * Created while the activity is constructed, so it posts to that thread's looper; the track
     * info callbacks use it to defer dialog changes.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private int lastRotation = -1;

    /**
     * True while the track info dialog should be visible. It is saved and restored, cleared by the
     * dialog's OK button and by cancelling, and gates onPrepareDialog's filling of the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and reset to false in every onPause.
     */
    private boolean retainingInstance;

    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * The inflated track info layout, created in onCreateDialog and read by onPrepareDialog,
     * bindTrackInfoField and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Track info shown in the dialog, filled by fillShoutcastTrackInfo or the callback classes and
     * saved across recreation; an empty or null value hides that row in the dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info lookup is in progress. It is saved as a parcelable, so after recreation
     * onCreate counts the lookup as pending and the managed progress dialog can prepare it again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running lookup task; the progress dialog's cancel and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the string passed to Audio220208ItemCallback.onError for error codes -3 and -1.
     * isNewTrackInfoUrl compares a stream uri against it, so a live stream whose uri equals it
     * skips the fetch and shows empty stream info instead.
     */
    volatile String lastBadHtml;

    /**
     * Stores the text in statusText before touching the view, so the text is still saved and
     * restored when the view is absent. The view is looked up lazily because onStop and
     * playTrackAt null the cached reference.
     */
    private void setTrackTitleText(String text)
    {
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Lazy, null-tolerant lookup like setTrackTitleText, so layouts without a current-time label
     * are accepted.
     */
    private void setTimeCurrentText(String text)
    {
        if (timeCurrentView == null)
            timeCurrentView = findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(text);
    }

    /**
     * Same lazy lookup for the total-time label.
     */
    private void setTimeTotalText(String text)
    {
        if (timeTotalView == null)
            timeTotalView = findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(text);
    }

    /**
     * Lowercases the prefix and appends the suffix, so the result is "audio_event".
     */
    private static String getAudioEventName()
    {
        String eventPrefix = "Audio";
        return eventPrefix.toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return this.getString(R.string.Audio220208_activity_title);
    }

    /**
     * Parent class names come from the string array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent is answered by the shared helper with the "material" key.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    /**
     * The audio_main layout must contain the recycler view, since onCreate dereferences it without
     * a null check.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Loads the content ad into contentAdLayout once the base class has done its delayed load.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.
            loadContentAd(
                this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Views are looked up after super.onCreate, so the layout must be in place by the time it
     * returns.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched here so the receivers registered in onStart have a manager to use.
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio220208_activity_title);

        // The music controls live in a ViewStub. Passing -1 as the inflated id keeps the id from
        // the music_controls layout itself, and if the stub is absent the null-checked lookups
        // below simply find no buttons.
        ViewStub musicStub = findViewById(R.id.music_controls);
        if (musicStub != null)
        {
            musicStub.setLayoutResource(R.layout.music_controls);
            musicStub.setInflatedId(-1);
            View inflated = musicStub.inflate();
            if (inflated == null)
            {
                musicStub.setVisibility(View.GONE);
            }
        }

        // Each button is wired to onClick only if the layout provides it, so layouts may leave out
        // any of them.
        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null)
            prevButton.setOnClickListener(this);

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null)
            nextButton.setOnClickListener(this);

        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
            shuffleIndicator.setOnClickListener(this);

        ImageButton repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
            repeatIndicator.setOnClickListener(this);

        // The layout manager is kept in a field because savePlaylistPosition and
        // refreshPlaylistView read and restore the scroll position through it.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The lookup runs only once per instance, guarded by the -1 sentinel.
        if (defaultShareTextId == -1)
            defaultShareTextId = AppInfo.getDefaultTextId(this);

        // True when restoring while the info dialog was showing or a lookup was in flight; in that
        // case the playlist load below is asked with a max age of 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = trackInfoPending;
            // Every key read here must match the key written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A restored pending item counts as pending info even when the result dialog itself
            // was not showing.
            this.pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                trackInfoPending = true;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            // The restored status text is pushed straight into the title view so the title appears
            // before the service reconnects.
            if (statusText != null)
            {
                setTrackTitleText(statusText);
            }
            this.progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            trackInfoPending = false;
        }

        // Stays false when there is no launching intent, so only an explicit extra marks a
        // notification launch.
        boolean fromNotification = false;

        Intent launchingIntent = getIntent();
        if (launchingIntent != null)
        {
            // See if we have a track to auto-play.
            this.autoPlayTrackIndex = launchingIntent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = launchingIntent.getBooleanExtra("fromNotification", false);
        }

        // Example: a first launch from the launcher gives true; a rotation (saved state present)
        // or a notification tap gives false, so neither restarts playback.
        this.autoPlayPending = (savedInstanceState == null) && ! fromNotification;

        // When the manager is already loading or expanding, no new work is started here; the
        // result arrives later in PlaylistManagerReceiver.
        if (! Audio220208_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Expandable path: refreshNeeded keeps the refresh item in the menu, and the saved
            // playlist file is requested from the manager service, answered by a PLAYLIST_LOADED
            // or PLAYLIST_NOT_LOADED broadcast.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio220208_track_types, R.array.Audio220208_track_files);
            if (this.playlistExpandable)
            {
                this.refreshNeeded = true;

                // Playlists older than one day are reloaded.
                long maxAgeMilliseconds = (! this.showingTrackInfo && ! trackInfoPending) ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMilliseconds);
            }
            else
            {
                // Non-expandable path: the playlist is built synchronously from four resource
                // arrays with the storage key, origin, modes and owner that startPlaylistExpand
                // also uses, so both paths describe the same playlist.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);

                playlistExpander.storageKey = "Audio220208/playlist_693459_417767_220208";

                Playlist.PlaylistExpander tracksExpander = playlistExpander.loadFromResources(
                    this,
                    R.array.Audio220208_track_files,
                    R.array.Audio220208_track_titles,
                    R.array.Audio220208_track_descriptions,
                    R.array.Audio220208_track_types
                );

                tracksExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;

                tracksExpander.shuffleMode = getShuffleModePref();

                tracksExpander.repeatMode = getRepeatModePref();

                tracksExpander.ownerClassName = getClass().getName();

                // refreshPlaylistView creates the adapter here. Auto-play in it needs a bound
                // service, which is normally not connected yet during onCreate, so
                // onServiceConnected usually performs it instead.
                this.playlist = tracksExpander.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // With the manager busy, a fresh start recomputes expandability, while a recreation
            // keeps the restored values.
            if (savedInstanceState == null)
            {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio220208_track_types, R.array.Audio220208_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            // The menu does not exist yet, so showRefreshItem only records progressRunning for
            // onCreateOptionsMenu to replay.
            if (Audio220208_PlaylistManager.isExpanding(this))
                showRefreshItem();
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Only the rotation at creation time is recorded.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            this.lastRotation = display.getRotation();
        }

        // -1 stands for no swatch text color, so the initial control colors come from the toolbar
        // theme until onToolbarSwatchReady supplies a swatch.
        int wantedAppBarColor = -1;
        applyThemeColors(wantedAppBarColor);
    }

    /**
     * Managed dialogs are created once per id and then reused; onPrepareDialog fills or starts
     * them each time showDialog is called.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DialogId.TRACK_INFO:
            {
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(this.trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Clearing the flag on both OK and cancel stops the dialog from being
                            // shown again after the activity is recreated.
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
            }
            case DialogId.GETTING_TRACK_INFO:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling the progress dialog stops the lookup and forgets the pending
                        // item, so a recreated activity does not restart it.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            // Removing the managed dialog, rather than only dismissing it, means
                            // the next showDialog builds a fresh one.
                            removeDialog(DialogId.GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every showing. For TRACK_INFO it copies the saved fields into the views; for
     * GETTING_TRACK_INFO it starts the lookup, so callers must set pendingTrackInfoItem before
     * calling showDialog with that id.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == DialogId.TRACK_INFO)
        {
            if (this.showingTrackInfo && this.trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each row hides when its value is empty. Example: stream info blanks artist,
                // album and year, so only title, stream details and description appear.
                bindTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                bindTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                bindTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                bindTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the previous scroll position once laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the text has been laid out;
                            // scrolling right away would have no height to scroll within.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DialogId.GETTING_TRACK_INFO)
        {
            // Copied into a local because the callbacks and cancel paths null the field.
            final AudioItem item = this.pendingTrackInfoItem;
            if (item != null)
            {
                // Live streams fetch stream metadata unless the uri equals lastBadHtml; in that
                // case empty info is shown at once, with only the item's title and description.
                if (item.source.isLiveStream())
                {
                    if (isNewTrackInfoUrl(item.uri))
                    {
                        this.pendingTrackInfoItem = item;
                        // Success reaches showTrackInfo through Audio220208ItemCallback; onError
                        // only records lastBadHtml for certain codes.
                        MetadataFetchTask shoutcastTask = new MetadataFetchTask(new Audio220208ItemCallback(this, item));
                        this.trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] {item.uri});
                        return;
                    }

                    // TrackInfo.empty() makes fillShoutcastTrackInfo use the item's title alone
                    // with an empty stream section.
                    showTrackInfo(item, TrackInfo.empty());
                    return;
                }

                this.pendingTrackInfoItem = item;
                // The item's title is shown. The stream field is cleared and the description comes
                // from the item.
                MetadataCallback metadataListener = new Audio220208MetadataCallback(this, item);

                // Asset items read their metadata from a file descriptor in the APK's assets.
                if (item.isAsset())
                {
                    AssetMetadataTask assetTask = new AssetMetadataTask(metadataListener);
                    this.trackInfoTask = assetTask;
                    try
                    {
                        String fileName = item.uri;
                        String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // The path is the playlist folder joined to the file name with "/".
                        // Example: folder "music" and uri "a.mp3" give "music/a.mp3"; a null or
                        // empty folder gives just "a.mp3".
                        String assetPath = (folder != null && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                        // openFd throws an IOException when the asset is missing or cannot be
                        // opened as a descriptor, which leads to the catch below.
                        assetTask.execute(new AssetFileDescriptor[] {getAssets().openFd(assetPath)});
                        return;
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackInfoItem = null;
                        if (this.mainHandler != null)
                        {
                            // This runs inside onPrepareDialog, before showDialog actually shows
                            // the progress dialog. Removing it here would be undone by that show,
                            // so the fallback is posted and runs after the dialog is up.
                            this.mainHandler.post(new Audio220208FallbackRunnable(this, item));
                        }
                        return;
                    }
                }

                // Every other item fetches metadata over its uri; the result reaches
                // Audio220208MetadataCallback.
                HttpMetadataTask urlTask = new HttpMetadataTask(metadataListener);
                this.trackInfoTask = urlTask;
                urlTask.execute(new String[] {item.uri});
                return;
            }

            if (this.mainHandler != null)
            {
                // No item is pending, for example after the lookup was cancelled. The dialog is
                // removed on a later turn of the main loop for the same reason as above, and the
                // failure is shown.
                this.mainHandler.post(new Audio220208ErrorRunnable(this));
            }
        }
    }

    /**
     * Shows or hides the heading, divider line and text of one dialog row together, so a row never
     * shows a heading without a value. Each view is null-checked, but trackInfoView itself must be
     * non-null, which the single caller ensures.
     */
    private void bindTrackInfoField(int headingId, int lineId, int textId, String value)
    {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = trackInfoView.findViewById(textId);
        if (value != null && value.length() > 0)
        {
            if (heading != null)
                heading.setVisibility(View.VISIBLE);
            if (line != null)
                line.setVisibility(View.VISIBLE);
            if (text != null)
            {
                text.setText(value);
                text.setVisibility(View.VISIBLE);
            }
        }
        else
        {
            if (heading != null)
                heading.setVisibility(View.GONE);
            if (line != null)
                line.setVisibility(View.GONE);
            if (text != null)
                text.setVisibility(View.GONE);
        }
    }

    /**
     * The share item is forced into the action bar with its icon when shareMenuVisible, and
     * removed otherwise. The refresh item is kept only while refreshNeeded, and its reference is
     * stored for showRefreshItem.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null)
                {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded)
        {
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays a spinner request made before the menu existed, for example the expansion
            // started in onCreate.
            if (this.progressRunning)
                showRefreshItem();
        }
        else
        {
            this.refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with this inflater and false rather than
        // the platform method.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The checked radio items are read from the preferences every time the menu opens, so a change
     * made with the indicator buttons shows here too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Check the current shuffle and repeat modes.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null)
        {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null)
            {
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                // Any shuffle mode other than SEQUENTIAL checks the "on" entry.
                int menuId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleModeItem = shuffleMenu.findItem(menuId);
                if (shuffleModeItem != null)
                    shuffleModeItem.setChecked(true);

            } // if non-null shuffle menu
        } // if non-null shuffle mode item.

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null)
        {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null)
            {
                Playlist.RepeatMode repeatMode = getRepeatModePref();
                int menuId;
                // Any repeat value outside ALL_TRACKS and ONE_TRACK checks "off".
                switch (repeatMode)
                {
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                    default:
                        menuId = R.id.repeat_mode_off;
                        break;
                }

                MenuItem repeatItem = repeatMenu.findItem(menuId);
                if (repeatItem != null)
                    repeatItem.setChecked(true);

            } // if non-null repeat menu
        } // if non-null repeat menu item.

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * handledCustom false passes the item on to the base class. The shuffle choices are applied
     * here and still passed on, while the repeat choices are passed on only when no playlist
     * exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handledCustom = true;
        int itemId = item.getItemId();

        switch (itemId)
        {
            // Only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            // The scroll position is saved before expanding, so refreshPlaylistView can scroll
            // back to it once PLAYLIST_EXPANDED arrives.
            case R.id.refresh:
                // Save the list position.
                savePlaylistPosition();

                // Start the expansion.
                startPlaylistExpand();

                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handledCustom = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handledCustom = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    handledCustom = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    handledCustom = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    handledCustom = false;
                break;
            // The stop request goes through startService using the service's own action string and
            // class.
            case R.id.stop:
                if (this.audioService != null)
                {
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // Share text source in priority order: the service's current track, then the
            // playlist's current item, then the app name.
            case R.id.share:
            {
                String postText = "";

                if (this.audioService != null && this.audioService.hasCurrentTrack())
                {
                    String nowPlayingText = this.audioService.getNowPlayingText();
                    // Example: now-playing text "Song" gives listening_to("Song"); the no_track
                    // text is skipped so it is never shared.
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && ! nowPlayingText.equals(getString(R.string.no_track)))
                        postText = getString(R.string.listening_to, nowPlayingText);

                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri())
                    {
                        if (postText.length() > 0)
                            postText += " ";

                        // A shareable uri is appended after a space. Example: "… Song" plus uri u
                        // gives "… Song u".
                        postText += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = this.playlist.getCurrentItem();
                    postText = buildNowPlayingText(currentItem);
                }

                // Applies when the service had a track but produced no text and no shareable uri,
                // or when neither branch ran; buildNowPlayingText itself never returns an empty
                // string.
                if (postText.length() == 0)
                {
                    postText = AppInfo.getAppName(this, defaultShareTextId);
                    postText = this.getString(R.string.listening_to, postText);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, postText);
                startActivity(intent);
                break;
            }
            default:
                handledCustom = false;
                break;
        }

        if (! handledCustom)
        {
            if (super.onOptionsItemSelected(item))
                return true;

            return false;
        }

        return true;
    }

    /**
     * Negative positions, such as a row no longer bound, are ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position >= 0)
        {
            playTrackAt(position);

            getAudioEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Every entry carries the row position as its item id and the action as its group id;
     * onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int position)
    {
        if (this.playlist != null && this.playlist.isValidIndex(position))
        {
            AudioItem audioItem = this.playlist.getItem(position);

            if (audioItem != null)
            {
                menu.setHeaderTitle(audioItem.title);
                menu.add(MenuGroup.INFO, position, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry appears only on devices with telephony.
            if (this.ringtoneAllowed && isPhoneCapable())
                menu.add(MenuGroup.SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);

            if (this.notificationAllowed)
                menu.add(MenuGroup.SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);

            if (this.alarmAllowed)
                menu.add(MenuGroup.SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);

            if (this.shareAllowed)
                menu.add(MenuGroup.SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id holds the row position; -1 marks an item that was not added with a position,
     * which the base class handles.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index == -1)
            return super.onContextItemSelected(item);

        int group = item.getGroupId();
        switch (group)
        {
            // Setting the pending item and then showing the progress dialog starts the lookup
            // inside onPrepareDialog.
            case MenuGroup.INFO:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        audioItem.source.isLiveStream();

                        this.pendingTrackInfoItem = audioItem;
                        showDialog(DialogId.GETTING_TRACK_INFO);
                    }
                }
                break;
            }

            // The pending request is stored either way; without write-settings access the user is
            // first sent to the system screen, and onActivityResult resumes from there.
            case MenuGroup.SET_RINGTONE:
                // If we aren't allowed to do this then do nothing.
                if (! this.ringtoneAllowed)
                    break;

                if (canWriteSettings())
                    requestRingtonePermission(RequestId.RINGTONE, index);
                else
                    requestWriteSettingsPermission(RequestId.RINGTONE, index);
                break;
            case MenuGroup.SET_NOTIFICATION_SOUND:
                // If we aren't allowed to do this then do nothing.
                if (!this.notificationAllowed)
                    break;

                if (canWriteSettings())
                    requestRingtonePermission(RequestId.NOTIFICATION, index);
                else
                    requestWriteSettingsPermission(RequestId.NOTIFICATION, index);
                break;

            case MenuGroup.SET_ALARM_SOUND:
                // If we aren't allowed to do this then do nothing.
                if (!this.alarmAllowed)
                    break;

                if (canWriteSettings())
                    requestRingtonePermission(RequestId.ALARM, index);
                else
                    requestWriteSettingsPermission(RequestId.ALARM, index);
                break;

            // Shares the tapped row's item rather than the current track.
            case MenuGroup.SHARE:
            {
                // If we aren't allowed to do this then do nothing.
                if (!this.shareAllowed)
                    break;

                Intent sendIntent = null;

                if (this.playlist != null)
                {
                    AudioItem currentItem = this.playlist.getItem(index);
                    if (currentItem != null)
                    {
                        String postText = buildNowPlayingText(currentItem);
                        // Equality with listening_to("") means buildNowPlayingText found neither a
                        // title nor a uri for the item, so the app name is used instead.
                        if (postText.equals(getString(R.string.listening_to, "")))
                        {
                            postText = AppInfo.getAppName(this, this.defaultShareTextId);
                            postText = getString(R.string.listening_to, postText);
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain");
                        sendIntent.putExtra(Intent.EXTRA_TEXT, postText);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                if (sendIntent != null)
                {
                    this.startActivity(sendIntent);
                }
                break;
            }
            // Downloads the item and starts playback when the download finishes. The play request
            // travels as a PendingIntent for AudioService carrying the track index, player type 0,
            // playlist id, manager prefix, optional title and a nested PendingIntent that loads
            // the saved playlist.
            case MenuGroup.DOWNLOAD_AND_PLAY:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLiveStream())
                    {
                        // Unique request code for the pending intent.
                        int uniqueId = IdGenerator.nextId();

                        Playlist playlist = this.playlist;
                        String audioTitle = audioItem.title;

                        Intent autoPlayIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.PLAY", null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);
                        autoPlayIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                        if (playlist != null)
                        {
                            autoPlayIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_ID", playlist.playlistId);
                        }
                        autoPlayIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_MANAGER_PREFIX", Audio220208_PlaylistManager.getPackagePrefix());
                        if (audioTitle != null && !audioTitle.isEmpty())
                        {
                            autoPlayIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TITLE", audioTitle);
                        }

                        // The playlist is loaded along with the player once the download finishes.
                        Intent loadIntent = Audio220208_PlaylistManager.createLoadIntent(this, "Audio220208_playlist.json");
                        autoPlayIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                        PendingIntent playAudioIntent = PendingIntent.getService(this, uniqueId, autoPlayIntent, 0);

                        if (playAudioIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // is sent to AudioCacheService as a DOWNLOAD intent carrying the uri,
                            // the autoplay flag and the play intent.
                            if (this.audioCacheService != null)
                            {
                                this.audioCacheService.download(audioItem.uri, false, true, playAudioIntent);
                            }
                            else
                            {
                                Intent cacheIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT", playAudioIntent);

                                this.startService(cacheIntent);
                            }

                            getAudioEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Download only, with no playback afterwards; same bound-or-intent choice as above,
            // with autoplay set to false.
            case MenuGroup.DOWNLOAD:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && ! audioItem.source.isLiveStream())
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.downloadFile(audioItem.uri);
                        }
                        else
                        {
                            Intent cacheIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);
                            this.startService(cacheIntent);
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; there is no intent fallback.
            case MenuGroup.CANCEL_DOWNLOAD:
            {
                if (this.playlist != null && this.audioCacheService != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        this.audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }
            // Both entries start the row through playTrackAt.
            case MenuGroup.PLAY:
            case MenuGroup.PLAY_FROM_CACHE:
                playTrackAt(index);

                getAudioEventName();
                getActivityTitleForAnalytics();
                break;
            case MenuGroup.PAUSE_PLAYING:
                // Acts only when the service holds this playlist and the row is its current track;
                // startIndex and auto-start are reset before the pause action is sent.
                if (this.audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case MenuGroup.STOP_PLAYING:
                if (this.audioService != null && this.playlist != null && (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index)))
                {
                    this.audioService.startIndex = 0;
                    this.audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // For the service's current track this seeks to 0 and clears the cached progress; for
            // any other row it only clears the cached progress, which needs the cache service. The
            // list redraws only if one of these ran.
            case MenuGroup.RESET_POSITION:
            {
                if (this.audioService != null && this.playlist != null)
                {
                    boolean handled = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index))
                    {
                        this.audioService.startIndex = 0;
                        this.audioService.setAutoStart(false);
                        this.audioService.seekTo(0);
                        if (this.audioCacheService != null)
                            this.audioCacheService.setProgress(this.playlist.getUriAt(index), 0);
                        handled = true;
                    }
                    else if (this.audioCacheService != null)
                    {
                        this.audioCacheService.setProgress(this.playlist.getUriAt(index), 0);
                        handled = true;
                    }
                    if (handled)
                    {
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;
            }
            // Same bound-or-intent choice as the downloads, using the DELETE action.
            case MenuGroup.DELETE_FROM_CACHE:
            {
                if (this.playlist != null)
                {
                    AudioItem audioItem = this.playlist.getItem(index);
                    if (audioItem != null)
                    {
                        if (this.audioCacheService != null)
                        {
                            this.audioCacheService.deleteCache(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                            this.startService(deleteIntent);
                        }
                    }
                }
                break;
            }
            default:
                // Call the super method so it can handle it.
                return super.onContextItemSelected(item);
        }

        // Every group handled above reports true, even when its guards did nothing.
        return true;
    }

    /**
     * Runs on return from the system write-settings screen. If access is now granted and a request
     * is still pending, it continues with the storage permission step; otherwise the pending pair
     * is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == RequestCode.MANAGE_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (this.pendingPermissionIndex != -1 && this.pendingPermissionExtra != -1)
                    requestRingtonePermission(this.pendingPermissionIndex, this.pendingPermissionExtra);
            }
            else
            {
                this.pendingPermissionIndex = -1;
                this.pendingPermissionExtra = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The scroll position is saved on every pause, so refreshPlaylistView can restore it later.
     */
    @Override
    protected void onPause()
    {
        super.onPause();

        // Save the list position.
        savePlaylistPosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * The lookup task is cancelled and the blinker stopped, so neither keeps acting on this
     * activity after it is gone.
     */
    @Override
    protected void onDestroy()
    {
        if (this.trackInfoTask != null)
        {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingTrackInfoItem = null;
        this.audioService = null;

        if (titleBlinker != null)
        {
            titleBlinker.stop();
        }

        super.onDestroy();
    }

    /**
     * Marks that a configuration change is retaining this instance; onPause resets the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back; the names on both sides must stay identical.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (this.pendingTrackInfoItem != null)
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackInfoItem);

        bundle.putString("LastBad7Html", this.lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The dialog's scroll position is captured only while it is showing; otherwise the key is
        // not written and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);

        bundle.putBoolean("StartProgressWhenActionReady", this.progressRunning);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Background reconciliation of every playlist item's cache entry with the files on disk and
     * with the service's playback state. It returns whether anything changed, and onPostExecute
     * then redraws the list. The activity field must be set before execute, since doInBackground
     * dereferences it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio220208 activity;

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected Object doInBackground(Object[] params)
        {
            Playlist playlist = this.activity.playlist;
            boolean refresh = false;

            // Without a playlist or a bound cache service nothing is reconciled and the result is
            // false.
            if (playlist != null && this.activity.audioCacheService != null)
            {
                // A cache file only counts as present while caching is enabled, so with caching
                // off every downloaded entry is marked not downloaded.
                boolean autoDownloadCache = CachePreferences.isCacheEnabled();
                boolean autoPrefetch = CachePreferences.isQueueEnabled();

                if (this.activity.audioService != null)
                {
                    boolean activeIsOurs = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
                    // When the service holds another playlist the empty item stands in, so no row
                    // matches as selected.
                    AudioItem currentItem = activeIsOurs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && ! this.isCancelled(); i++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            String uri = audioItem.uri;
                            boolean isSelected = audioItem.isSameTrack(currentItem);

                            if (this.activity.audioCacheService.isTracked(uri))
                            {
                                // We have an entry in the cache.
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                // Example: an entry flagged downloaded whose file is gone, or
                                // whose caching is off, loses the flag and triggers a redraw.
                                if (cacheItem.downloaded)
                                {
                                    boolean cacheFileExists = autoDownloadCache && this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (! cacheFileExists)
                                    {
                                        this.activity.audioCacheService.setDownloaded(uri, false);
                                        refresh = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // See if we still have a downloaded file.
                                    boolean cacheFileExists = autoDownloadCache && this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (cacheFileExists)
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                                    refresh = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only while prefetch is enabled.
                                if (autoPrefetch && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Start queued downloads, but never for live streams.
                                    if (audioItem.isDownloadable() && ! audioItem.source.isLiveStream())
                                        this.activity.audioCacheService.downloadFile(audioItem.uri);
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!activeIsOurs || !isSelected))
                                {
                                    this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    refresh = true;
                                }
                            }

                            // The selected row is marked STREAMING, PLAYING or PAUSED. When the
                            // service is neither playing nor paused, continue leaves the entry
                            // unchanged and skips the refresh flag.
                            if (activeIsOurs && isSelected)
                            {
                                CacheItem.CacheState cacheState;

                                if (this.activity.audioService.isPlaying())
                                {
                                    if (this.activity.audioService.isStreaming())
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    else
                                        cacheState = CacheItem.CacheState.PLAYING;
                                }
                                else
                                {
                                    if (! this.activity.audioService.isPaused())
                                        continue;

                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                this.activity.audioCacheService.setStatus(uri, cacheState);
                                refresh = true;
                            }
                        } // if non-null item
                    } // for each item in playlist
                } // if audio service is non-null
                else
                {
                    // With no service only the file checks run; continue skips the refresh flag
                    // when an entry needs no change.
                    int count = this.activity.playlist.size();
                    for (int i = 0; i < count && ! this.isCancelled(); i++)
                    {
                        AudioItem audioItem = this.activity.playlist.getItem(i);
                        if (audioItem != null)
                        {
                            // Only missing entries and downloaded items that no longer have a file matter here.
                            String uri = audioItem.uri;
                            if (this.activity.audioCacheService.isTracked(uri))
                            {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    boolean cacheFileExists = autoDownloadCache && this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (cacheFileExists)
                                        continue;

                                    this.activity.audioCacheService.setDownloaded(uri, false);
                                }
                                else
                                {
                                    // See if we still have a downloaded file.
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;

                                    boolean cacheFileExists = autoDownloadCache && this.activity.isCachedFilePresent(cacheItem.fileName);
                                    if (cacheFileExists)
                                        this.activity.audioCacheService.setDownloaded(uri, true);
                                    else
                                        this.activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                }

                                refresh = true;
                            }
                        } // if non-null item
                    } // for each item in playlist
                } // else audio service is null
            } // if we have a non-null playlist and cache service.
            else if (this.activity.playlist != null)
            {
                AudioCacheService cacheService = this.activity.audioCacheService;
            }

            // Boxed into an Object to fit the raw AsyncTask signature; onPostExecute unboxes it.
            return new Boolean(refresh);
        }

        @Override
        protected void onPostExecute(Object retValue)
        {
            Boolean refresh = (Boolean)retValue;
            // A cancelled task does not redraw; otherwise the whole list is redrawn.
            if (! this.isCancelled() && refresh && this.activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * False without a cache service or with a null or empty name; otherwise the path returned by
     * getCachePath must exist on disk.
     */
    private boolean isCachedFilePresent(String fileName)
    {
        return this.audioCacheService != null && fileName != null && fileName.length() > 0 && new File(this.audioCacheService.getCachePath(fileName)).exists();
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so only newer versions
     * need the runtime check.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);

        return true;
    }

    /**
     * The pending pair is stored first so onActivityResult can resume the request. OK opens the
     * system screen for this package with request code MANAGE_WRITE_SETTINGS; cancel, back or any
     * other button clears the pair.
     */
    private void requestWriteSettingsPermission(int requestId, int index)
    {
        this.pendingPermissionIndex = requestId;
        this.pendingPermissionExtra = index;

        DialogInterface.OnClickListener listener;
        listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // showPermissionDialog gives this one listener to both buttons, so "which" tells
                // them apart.
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.brametix.mastermuraibatuaudiotrack"));
                        startActivityForResult(permissionIntent, RequestCode.MANAGE_WRITE_SETTINGS);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Clear the pending request.
                        pendingPermissionIndex = -1;
                        pendingPermissionExtra = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                // Clear the pending request.
                pendingPermissionIndex = -1;
                pendingPermissionExtra = -1;
            }
        };

        showPermissionDialog(this.getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    /**
     * A device without a TelephonyManager is treated as phone-capable.
     */
    private boolean isPhoneCapable()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null)
            return true;

        // If the phone type is none, then this device isn't capable of phoning.
        return (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise it sets
     * progressRunning so onCreateOptionsMenu expands it once the menu is built.
     */
    private void showRefreshItem()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressRunning = false;
        }
        else
        {
            this.progressRunning = true;
        }
    }

    /**
     * progressRunning is always cleared, so a request recorded earlier is not replayed after
     * hiding.
     */
    private void hideRefreshItem()
    {
        if (this.refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }

        this.progressRunning = false;
    }

    /**
     * The same click listener serves both buttons; back or tapping outside goes to the cancel
     * listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Asks the manager to load the saved playlist file, passing the max age in milliseconds. The
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
     * expansion.
     */
    private void startPlaylistLoad(long maxAgeMilliseconds)
    {
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.action.LOAD", null, this, Audio220208_PlaylistManager.class);

        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220208_playlist.json");

        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);

        this.startService(intent);
    }

    /**
     * The playlist description (storage key, origin, modes, owner) is placed in the manager's
     * static current playlist before the intent is sent, and the ids of the four resource arrays
     * go along as extras. The file is saved after expanding, and the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio220208_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.storageKey = "Audio220208/playlist_693459_417767_220208";

        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;

        expander.shuffleMode = getShuffleModePref();

        expander.repeatMode = getRepeatModePref();

        expander.ownerClassName = getClass().getName();

        Audio220208_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220208_track_files);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220208_track_titles);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220208_track_descriptions);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220208_track_types);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220208_playlist.json");
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(intent);

        // The spinner is shown now and hidden by the PLAYLIST_EXPANDED or expansion-error
        // broadcast, or by onStop.
        this.showRefreshItem();
    }

    /**
     * The manager saves whatever playlist is its current one, so ours is installed there before
     * the SAVE intent is sent.
     */
    private void savePlaylistToFile()
    {
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.action.SAVE", null, this, Audio220208_PlaylistManager.class);

        // Ask the service to persist the playlist.
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220208_playlist.json");

        Audio220208_PlaylistManager.setCurrentPlaylist(this.playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), in the activity's
     * own preferences, plus the playback state name and current index when a playlist exists.
     * commit writes synchronously.
     */
    private void savePlaylistPosition()
    {
        if (this.layoutManager != null)
        {
            int firstVisibleItem = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1)
                firstVisibleItem = 0;

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);

                    // Also keep track of the playlist state if we have a playlist.
                    if (this.playlist != null)
                    {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and only swaps its playlist afterwards. It then
     * scrolls to the saved row and applies the auto-play rules once both a playlist and a service
     * exist.
     */
    private void refreshPlaylistView()
    {
        if (this.recyclerView == null)
            return;

        if (this.recyclerView.getAdapter() == null)
        {
            // Empty adapter. Create a new PlaylistAdapter.
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio220208));
        } else
        {
            // Existing adapter. Update the data.
            PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(this.playlist);
        }

        // Scroll to the last position the user visited.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null)
        {
            int listIndex = preferences.getInt("listIndex", 0);

            if (this.layoutManager != null)
            {
                // listIndex defaults to 0, so without a saved position the list opens at the top.
                this.layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play logic.
        if (this.playlist != null && this.audioService != null)
        {
            if (this.autoPlayTrackIndex >= 0)
            {
                // Playback is interrupted only when the service is stopped, or paused on another
                // playlist.
                boolean isOurTrackActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());

                // Only interrupt when stopped, or when paused on another playlist.
                if ((this.audioService.isStopped()) ||
                    (this.audioService.isPaused() && ! isOurTrackActive)
                )
                {
                    playTrackAt(this.autoPlayTrackIndex);
                }

                // The explicit index is consumed even when playback was not interrupted.
                this.autoPlayTrackIndex = -1;
            } else
            {
                if (! this.autoPlayPending)
                    return;

                boolean isOurTrackActive = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if ((this.audioService.isStopped()) ||
                    (this.audioService.isPaused() && ! isOurTrackActive)
                )
                {
                    int trackIndex = 0;
                    playTrackAt(trackIndex);
                }
            }

            // Reached after either branch, so the launch auto-play happens at most once.
            this.autoPlayPending = false;
        }
    }

    /**
     * False for a null url and for one equal to lastBadHtml; any other url counts as new.
     */
    private boolean isNewTrackInfoUrl(String url)
    {
        return (url != null && ! url.equals(this.lastBadHtml));
    }

    /**
     * Builds the dialog fields for a live stream. Non-empty info gives the item title followed by
     * two line separators and the song title, plus five lines of status, listeners and bitrate;
     * empty info gives the title alone. Artist, album and year are blanked so those rows hide.
     */
    private void fillShoutcastTrackInfo(AudioItem audioItem, TrackInfo trackInfo)
    {
        String info;
        // TrackInfo.empty() is compared by identity, so only that exact instance selects the
        // title-only branch.
        if (trackInfo != null && trackInfo != TrackInfo.empty())
        {
            String lineSeparator = System.getProperty("line.separator");

            String songTitle = trackInfo.getSongTitle();
            if (songTitle.length() > 0)
                trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + songTitle;
            else
                trackInfoTitle = audioItem.title;

            // Any nonzero status reads as online.
            String online = getString((trackInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline);

            String currentListeners = getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners);

            String peakListeners = getString(R.string.metadata_peak_listeners, trackInfo.peakListeners);

            String maxListeners = getString(R.string.metadata_max_listeners, trackInfo.maxListeners);

            String maxBitrate = getString(R.string.metadata_bitrate, trackInfo.bitrate);

            info =
                online + lineSeparator
                    + currentListeners + lineSeparator
                    + peakListeners + lineSeparator
                    + maxListeners + lineSeparator
                    + maxBitrate;
        }
        else
        {
            trackInfoTitle = audioItem.title;
            info = "";
        }

        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the task and pending item at once, then posts the dialog swap so it runs on the
     * handler's thread after the current work: the progress dialog is removed, the fields filled,
     * the scroll reset and the info dialog shown.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackInfo trackInfo)
    {
        this.trackInfoTask = null;
        this.pendingTrackInfoItem = null;

        if (this.mainHandler != null)
        {
            Runnable runnable = new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(DialogId.GETTING_TRACK_INFO);

                    fillShoutcastTrackInfo(audioItem, trackInfo);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DialogId.TRACK_INFO);

                    isNewTrackInfoUrl(audioItem.uri);
                }
            };

            this.mainHandler.post(runnable);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds the player, unregisters the three receivers and drops view references
     * that would be stale after a stop.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (this.playlistExpandable && (! Audio220208_PlaylistManager.isSavingOrExpanding(this)))
            savePlaylistToFile();

        if (this.cacheSyncTask != null)
        {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }

        if (serviceBound || serviceStarted)
        {
            unbindService(playbackConnection);
            this.serviceBound = false;
            this.serviceStarted = false;
        }

        if (this.audioServiceReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistManagerReceiver != null)
        {
            this.localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }

        // Delete the references since they will be stale.
        this.trackTitleView = null;
        this.seekBar = null;

        // Don't leave a progress spinner bound to a stopped activity.
        this.hideRefreshItem();
    }

    /**
     * Play hands our playlist to the service and plays its current index, or 0 without a playlist.
     * Prev and next use the service when it holds our playlist; otherwise they move the index
     * locally and redraw without starting playback.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (this.audioService != null)
                    {
                        this.audioService.setPlaylist(playlist);
                        this.audioService.startIndex = 0;

                        Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        int playlistIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                        startService(playIntent);

                        getAudioEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (this.audioService != null)
                    {
                        Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;
                case R.id.stop:
                    if (this.audioService != null)
                    {
                        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                        startService(stopIntent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent previousIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                        startService(previousIntent);
                    } else if (playlist != null)
                    {
                        playlist.moveToPrevious();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent nextIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                        startService(nextIntent);
                    }
                    else if (playlist != null)
                    {
                        playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                // Shuffle toggles between the two modes and shows which one is now on.
                case R.id.indicator_shuffle:
                    Playlist.ShuffleMode shuffleMode = getShuffleModePref();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    else
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    break;
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = getRepeatModePref();
                    // Each tap cycles repeat: OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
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
                    break;
                default: // If anything else, then do nothing.
                    break;
            }
        }
    }

    /**
     * Binds the player service with the START action and BIND_AUTO_CREATE, registers the
     * receivers, then draws the controls; until the connection arrives they show the disabled
     * default state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        this.streamType = PodcastPreferences.getPlayerType(this);

        if (! serviceBound && ! serviceStarted)
        {
            // Set before binding so a second onStart, or playTrackAt, does not issue another bind
            // while this one is still connecting.
            serviceStarted = true;

            Intent playerIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (this.audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            // Save the receiver so we can unregister it later.
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
        }

        if (this.setRingtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Save the receiver so we can unregister it later.
            this.setRingtoneReceiver = new SetRingtoneReceiver();

            if (this.setRingtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
        }

        if (this.playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Save the receiver so we can unregister it later.
            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (this.playlistManagerReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
        }

        updatePlaybackUi();
    }

    /**
     * Reacts to broadcasts only while the service holds our playlist. STATE_CHANGED updates the
     * buttons, seek bar, time and title per state and redraws the list; POSITION_CHANGED moves the
     * seek bar; NOW_PLAYING_TEXT_CHANGED and ERROR replace the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react while our playlist is the one in the service.
            if (! isPlayingCurrentPlaylist())
                return;

            if ("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.STATE");
                intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws for a missing or unknown state string, so the sender must
                // use the exact PlaybackState names.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateString);
                switch (playbackState)
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            String nowPlayingText = audioService.getNowPlayingText();
                            setTrackTitleText(nowPlayingText);
                        }

                        updatePlayPauseButtons(true);
                        // Stops the blinker and leaves the time visible, ending a blink started by
                        // an earlier pause.
                        showTitleBlink();

                        // Reset the current position and time.
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeCurrentText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        showTitleBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitleText("");
                        break;

                    case Playing:
                        // A full refresh restarts progress polling for the new track.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        showTitleBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // While paused, the current-time label blinks.
                        startTitleBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // Update the seek bar to reflect where we are.
                    int position = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);

                    String timeString = TimeFormatter.format(position);
                    setTimeCurrentText(timeString);
                }
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlaying = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no_track string; when stopped, any other title
                // is blanked unless the title already shows no_track.
                if (nowPlaying != null && nowPlaying.length() != 0)
                {
                    // When stopped, blank the title unless it already shows the no-track text.
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlaying = "";
                }
                else
                {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitleText(nowPlaying);
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR".equals(action))
            {
                String error = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");
                if (error != null)
                {
                    String nowPlaying = error;
                    // The error message replaces the title until the next state or text update.
                    setTrackTitleText(nowPlaying);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Stops the blinker and leaves the current-time label visible; it needs the label to have been
     * looked up already, which setTimeCurrentText does.
     */
    private void showTitleBlink()
    {
        if (this.titleBlinker != null && this.timeCurrentView != null)
        {
            this.titleBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts toggling the current-time label's visibility through the blinker's runnable.
     */
    private void startTitleBlink()
    {
        if (this.titleBlinker != null)
            this.titleBlinker.start();
    }

    /**
     * Looks up the seek bar if needed, then resets both the bar and the time label to zero.
     */
    private void resetSeekBar()
    {
        if (this.seekBar == null)
            this.seekBar = findViewById(R.id.seekbar);

        if (this.seekBar != null)
            this.seekBar.setProgress(0);

        setTimeCurrentText("0:00");
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleModePref());
        updateRepeatIndicator(getRepeatModePref());
    }

    /**
     * With our playlist active and a current track, it enables the seek bar, sets max to the
     * duration, shows position and total time, and polls every 1000 ms while playing. Otherwise it
     * shows a disabled bar, 0:00 times and the no_track title. Without a seek bar in the layout
     * nothing is updated.
     */
    private void updatePlaybackUi()
    {
        this.seekBar = findViewById(R.id.seekbar);

        if (this.seekBar != null)
        {
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                this.seekBar.setEnabled(true);

                if (audioService.hasCurrentTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when none is known or it shows
                    // no_track, so an error message or a blanked title is kept.
                    if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                        setTrackTitleText(audioService.getNowPlayingText());

                    // Update progress
                    int position = audioService.getCurrentPosition();
                    String timeStr;
                    // -1 from getCurrentPosition shows 0 and "0:00".
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    setTimeCurrentText(timeStr);

                    // Set total time
                    int duration = audioService.getDuration();
                    String timeTotalStr = "0:00";
                    // A duration of -1 shows "0:00" as the total.
                    if (duration != -1)
                    {
                        timeTotalStr = TimeFormatter.format(duration);
                    }

                    setTimeTotalText(timeTotalStr);

                    if (audioService.isPlaying())
                    {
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
                        // Only drags by the user seek; the setProgress calls made for broadcasts
                        // and polling report fromUser false, so they never loop back into the
                        // service.
                        if (fromUser && audioService != null)
                        {
                            // Update the service.
                            if (isPlayingCurrentPlaylist())
                                audioService.seekTo(progress);

                            setTimeCurrentText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // None of our tracks is active, so show the disabled default state.
            this.seekBar.setEnabled(false);
            this.seekBar.setProgress(0);

            updatePlayPauseButtons(false);

            setTimeCurrentText("0:00");
            setTimeTotalText("0:00");

            setTrackTitleText(getString(R.string.no_track));

            showTitleBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }

    /**
     * Exactly one of play and pause ends up visible; a playing state counts only when the service
     * holds our playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = findViewById(R.id.play);

        if (playButton != null)
        {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * SEQUENTIAL shows the shuffle icon in iconColor; SHUFFLE keeps the current icon and tints it
     * with accentColor; any other value resets to the icon in iconColor.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton shuffleIndicator = findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            int indicatorColor;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    indicatorColor = this.iconColor;
                    break;
                }
                case SHUFFLE:
                {
                    indicatorColor = this.accentColor;
                    break;
                }
                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_shuffle_black_24dp);
                    shuffleIndicator.setImageDrawable(drawable);
                    shuffleIndicator.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the repeat icon, both tinted with
     * accentColor by the final filter, which replaces the colorPrimary filter set first. OFF, or
     * any other value, shows the repeat icon in iconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIndicator = findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            int indicatorColor = this.iconColor;
            switch (repeatMode)
            {
                case ONE_TRACK:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    indicatorColor = this.accentColor;
                    break;
                }
                case ALL_TRACKS:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    int accentBased = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    repeatIndicator.setColorFilter(accentBased);
                    indicatorColor = this.accentColor;
                    break;
                }
                case OFF:
                default:
                {
                    Drawable drawable = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
                    repeatIndicator.setImageDrawable(drawable);
                    repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The test used throughout for "the service holds our playlist"; it is false whenever either
     * side is missing.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * On connect the service is taken from the binder, the controls are redrawn, and the two
     * playlists are reconciled: an empty service gets ours, a matching service's instance replaces
     * ours, and a different non-empty one is left alone. Auto-play and the mode indicators follow.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (null != audioService)
                if (isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startTitleBlink();
                }

            if (null != playlist && null != audioService) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (null == audioServicePlaylist || (0 == audioServicePlaylist.size())) {
                    // Service playlist is empty. Just use ours.
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Adopting the service's instance means the list and the service share one
                    // object, so index changes made by either side show in both.
                    playlist = audioServicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);

                    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack index wins over starting at track 0, and both are
                // consumed once.
                // Playback is never interrupted: a track starts only when the service is stopped,
                // or paused on another playlist.
                boolean isOurTrackActive = playlist.isSamePlaylist(audioService.getPlaylist());
                // Example: service stopped gives true; paused on our playlist gives false; paused
                // on another playlist gives true; playing gives false.
                boolean mayStart = audioService.isStopped() || (audioService.isPaused() && ! isOurTrackActive);
                if (autoPlayTrackIndex >= 0) {
                    if (mayStart)
                        playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (mayStart)
                        playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only serviceBound is cleared; serviceStarted stays set, so onStart does not bind
            // again until onStop resets it.
            serviceBound = false;
        }
    };

    /**
     * On connect the cache service is told which cache files to use; a disconnect clears the bound
     * flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio220208_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            serviceConnectionCache = null;
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible; titleBlinkOn toggles
     * only while the label is known.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                if (titleBlinkOn)
                    timeCurrentView.setVisibility( View.VISIBLE );
                else
                    timeCurrentView.setVisibility( View.INVISIBLE );
                titleBlinkOn = ! titleBlinkOn;
            }
        }
    });

    /**
     * Registered for the ringtone service's result and error actions; neither action has an effect
     * here.
     */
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
     * PLAYLIST_LOADED adopts the manager's playlist, applies the preference modes, carries over
     * the service's current track, redraws, saves and refreshes the controls. PLAYLIST_NOT_LOADED
     * starts an expansion. PLAYLIST_EXPANDED adopts the playlist like LOADED, without saving, and
     * hides the spinner. ERROR hides the spinner for expansion errors.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed against the old playlist before it is replaced. Example: no service
                // gives false; a service with a null playlist gives true; a service holding a
                // different playlist gives false.
                boolean serviceMatchesCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(Audio220208.this.playlist)))
                    serviceMatchesCurrentPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                Playlist loadedPlaylist = Audio220208_PlaylistManager.getCurrentPlaylist();

                // A null result leaves the current playlist and views untouched.
                if (loadedPlaylist != null)
                {
                    // Apply the modes stored in the preferences.
                    Audio220208.this.playlist = loadedPlaylist;
                    // The modes saved in the preferences override whatever the loaded file held.
                    Audio220208.this.playlist.repeatMode = repeatMode;
                    Audio220208.this.playlist.shuffleMode = shuffleMode;

                    setCurrentTrackIntoPlaylist(Audio220208.this.playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Persist the possibly expanded playlist.
                    savePlaylistToFile();

                    // Update service to get the updated playlist.
                    if (serviceMatchesCurrentPlaylist)
                    {
                        audioService.setPlaylist(Audio220208.this.playlist);
                        audioService.startIndex = 0;
                    }

                    updatePlaybackUi();

                    if (Audio220208.this.audioService != null &&
                            Audio220208.this.isPlayingCurrentPlaylist() &&
                            Audio220208.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTitleBlink();
                    }
                }
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // The playlist wasn't on file, so expand it.
                startPlaylistExpand();
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean serviceMatchesCurrentPlaylist = true;
                if (audioService == null || (audioService.getPlaylist() != null && ! audioService.getPlaylist().isSamePlaylist(Audio220208.this.playlist)))
                    serviceMatchesCurrentPlaylist = false;

                Playlist.RepeatMode repeatMode = getRepeatModePref();
                Playlist.ShuffleMode shuffleMode = getShuffleModePref();

                Playlist expandedPlaylist = Audio220208_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    // Apply the modes stored in the preferences.
                    Audio220208.this.playlist = expandedPlaylist;
                    Audio220208.this.playlist.repeatMode = repeatMode;
                    Audio220208.this.playlist.shuffleMode = shuffleMode;

                    setCurrentTrackIntoPlaylist(Audio220208.this.playlist);

                    refreshPlaylistView();

                    updateModeIndicators();

                    // Update service to get the updated playlist.
                    if (serviceMatchesCurrentPlaylist)
                    {
                        audioService.setPlaylist(Audio220208.this.playlist);
                        audioService.startIndex = 0;
                    }
                }

                hideRefreshItem();
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.brametix.mastermuraibatuaudiotrack.Audio220208.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusStr = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");
                if (statusStr != null)
                {
                    // valueOf throws for an unknown status name, so the manager must send exact
                    // PlaylistStatus names.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            // We do nothing.
                            break;
                    }
                }
            }
        }

        /**
         * When the service holds a playlist that does not match ours but is the same playlist, the
         * service's current track is looked up in the new one and made current; a different
         * playlist returns early. Otherwise the playback state is copied, and the service is
         * handed the new playlist with startIndex 0.
         */
        private void setCurrentTrackIntoPlaylist(Playlist playlist)
        {
            // If the service holds the same playlist, carry its current track and state over.
            if (audioService != null && playlist != null)
            {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist != null)
                {
                    Playlist.resetShared();

                    // The argument passed in by both callers is the playlist field itself, so this
                    // compares the service's playlist with the new one.
                    if (! audioServicePlaylist.matches(Audio220208.this.playlist))
                    {
                        if (! audioServicePlaylist.isSamePlaylist(playlist))
                            return;

                        int serviceTrackIndex = audioServicePlaylist.getCurrentIndex();
                        // Example: the service's playlist is at index 3 but its current item now
                        // sits at 5 in the new playlist; the lookup by item, then by uri, finds 5
                        // and sets it current.
                        if (serviceTrackIndex == -1 || ! AudioItem.areSame(audioServicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                        {
                            // Look up the service's current track in the new playlist.
                            AudioItem mediaPlayerCurrentTrack = audioService.getCurrentItem();
                            if (mediaPlayerCurrentTrack != null)
                            {
                                serviceTrackIndex = playlist.indexOf(mediaPlayerCurrentTrack);
                                if (serviceTrackIndex == -1)
                                {
                                    serviceTrackIndex = playlist.indexOfUri(mediaPlayerCurrentTrack.uri);
                                }
                            }
                            else
                            {
                                serviceTrackIndex = -1;
                            }
                        }

                        // An index that was not found (-1) leaves the new playlist's current index
                        // untouched.
                        if (playlist.isValidIndex(serviceTrackIndex))
                            playlist.setCurrentIndex(serviceTrackIndex);
                    }

                    // And we move over the playback state.
                    playlist.playbackState = audioService.getPlaybackState();
                }

                audioService.setPlaylist(playlist);
                audioService.startIndex = 0;
            }
        }
    }

    /**
     * Polls the service's position once per second while it plays. A position of -1 shows "0:00",
     * and the progress bar clamps the -1 to its minimum. Polling stops by itself when playback
     * stops, and it is restarted by updatePlaybackUi.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (null != audioService) {
                if (null != seekBar) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeCurrentText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeCurrentText("0:00");
                    }

                    // Only reschedule while playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title "T" with album "A", artist "B" and year
     * "Y" gives "T (A, B, Y)"; artist only gives "T (B)"; year only "T (Y)". A shareable uri is
     * appended after a space. Without a title the uri alone is used, and the result is wrapped in
     * listening_to.
     */
    private String buildNowPlayingText(AudioItem audioItem)
    {
        String nowPlaying = "";
        if (audioItem != null)
        {
            if (audioItem.title != null && audioItem.title.length() > 0)
            {
                nowPlaying = audioItem.title;

                boolean albumValid = (audioItem.album != null && audioItem.album.length() > 0);
                boolean artistValid = (audioItem.artist != null && audioItem.artist.length() > 0);
                boolean yearValid = (audioItem.year != null && audioItem.year.length() > 0);
                if (albumValid || artistValid || yearValid)
                {
                    nowPlaying += " (";

                    if (albumValid)
                    {
                        nowPlaying += audioItem.album;
                        if (artistValid)
                            nowPlaying += ", " + audioItem.artist;
                        if (yearValid)
                            nowPlaying += ", " + audioItem.year;
                    } // if using album.
                    else
                    {
                        if (artistValid)
                        {
                            nowPlaying += audioItem.artist;

                            if (yearValid)
                                nowPlaying += ", " + audioItem.year;
                        }
                        else if (yearValid)
                        {
                            nowPlaying += audioItem.year;
                        }
                    } // if not using album....
                    nowPlaying += ")";
                } // if using album, artist or year

                if (audioItem.hasShareableUri())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";

                    nowPlaying += audioItem.uri;
                }
            } // if we have a non-empty title.
            else
            {
                nowPlaying = audioItem.uri;
                // A missing uri becomes an empty string, so the result is listening_to("").
                if (nowPlaying == null || nowPlaying.length() == 0)
                    nowPlaying = "";
            } // else we don't have title.
        } // if non-null AudioItem
        return this.getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Request codes 1 to 3 come from requestRingtonePermission. A grant applies the sound to the
     * stored row; the pending pair is cleared afterwards in every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestId, String[] permissions, int[] grantResults)
    {
        switch (requestId)
        {
            case RequestId.RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(this.pendingPermissionExtra, RingtoneType.RINGTONE);
                break;
            }
            case RequestId.NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(this.pendingPermissionExtra, RingtoneType.NOTIFICATION);
                break;
            }
            case RequestId.ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtoneOrSound(this.pendingPermissionExtra, RingtoneType.ALARM);
                break;
            }
            default:
            {
                super.onRequestPermissionsResult(requestId, permissions, grantResults);
                break;
            }
        }
        this.pendingPermissionIndex = -1;
        this.pendingPermissionExtra = -1;
    }

    /**
     * Stores the pending pair, then needs WRITE_EXTERNAL_STORAGE. When the system asks for a
     * rationale, a dialog explains first, and OK requests the permission using the stored request
     * id; with the permission already held, the sound is set immediately.
     */
    private void requestRingtonePermission(int requestId, int index)
    {
        this.pendingPermissionIndex = requestId;
        this.pendingPermissionExtra = index;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio220208.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio220208.this.pendingPermissionIndex);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Clear the pending request.
                                pendingPermissionIndex = -1;
                                pendingPermissionExtra = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Clear the pending request.
                        pendingPermissionIndex = -1;
                        pendingPermissionExtra = -1;
                    }
                };

                showPermissionDialog(this.getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestId);
            }
        }
        else // The permission is already granted.
        {
            // RequestId and RingtoneType use different numbers for the alarm (3 and 4), so the
            // mapping is done case by case rather than by passing the id through.
            switch (requestId)
            {
                case RequestId.RINGTONE:
                    setRingtoneOrSound(index, RingtoneType.RINGTONE);
                    break;
                case RequestId.NOTIFICATION:
                    setRingtoneOrSound(index, RingtoneType.NOTIFICATION);
                    break;
                case RequestId.ALARM:
                    setRingtoneOrSound(index, RingtoneType.ALARM);
                    break;
                default:
                    break;
            }

            this.pendingPermissionIndex = -1;
            this.pendingPermissionExtra = -1;
        }
    }

    /**
     * Requires mounted external storage, a playlist, a valid row and an item that is not a live
     * stream, and the ringtone type also needs telephony. The item, the playlist folder and the
     * type then go to SetRingtoneService, whose result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtoneOrSound(int index, int type)
    {
        String externalStorageStatus = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(externalStorageStatus))
        {
            if (this.playlist != null)
            {
                AudioItem audioItem = null;
                if (this.playlist.isValidIndex(index))
                    audioItem = this.playlist.getItem(index);

                if (audioItem != null)
                {
                    // Live streams can't be used as a sound.
                    if (audioItem.source.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (! isPhoneCapable() && type == RingtoneType.RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_ITEM", audioItem);
                    setRingtoneIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    setRingtoneIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_TYPE", type);

                    startService(setRingtoneIntent);
                }
                else
                {
                    int errorId = R.string.error_could_not_get_selected_item;
                    Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();

                } // if we had a failed selection.
            }
            else
            {
                int errorId = R.string.error_no_playlist;
                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();

            } // if we have no playlist.
        }
        else
        {
            // The external storage isn't available.
            String disableError = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, disableError, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneType values are accepted; any other number throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type)
    {
        int typeRes;
        switch (type)
        {
            case RingtoneType.ALARM:
                typeRes = R.string.alarm_sound;
                break;
            case RingtoneType.NOTIFICATION:
                typeRes = R.string.notification_sound;
                break;
            case RingtoneType.RINGTONE:
                typeRes = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeRes);
    }

    /**
     * Sets the index in our playlist and takes the item from the adapter. With a service, the
     * playlist is handed over and a play intent for that index is sent; the title view is dropped
     * so the next update looks it up again. Without a service only the index changes.
     */
    private void playTrackAt(int index)
    {
        if (null != this.playlist)
            this.playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? adapter.getItem(index) : null;

        if (item != null && null != this.audioService)
        {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startIndex = 0;
            this.audioService.setAutoStart(false);

            Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);
            startService(playIntent);

            this.trackTitleView = null;

            // A service that is not bound yet is bound with the same intent, and
            // onServiceConnected then redraws; otherwise the UI is refreshed right away.
            if (!serviceBound)
            {
                serviceStarted = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else
            {
                updatePlaybackUi();
            }
        }
    }

    /**
     * For expandable playlists the manager's saved status decides the reload: EXPANDED expands
     * again, SAVED loads the file with a one-day max age, and any other status does nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (this.playlistExpandable)
        {
            AdManager.onActivityRestart();

            // Based on the playlist save status, determine how to refresh our view.
            PlaylistStatus status = Audio220208_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
                startPlaylistExpand();
            else if (status == PlaylistStatus.SAVED)
                startPlaylistLoad(86400000L);
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, separate from the activity's
     * getPreferences file that holds the list position.
     */
    private SharedPreferences getPrefs()
    {
        return this.getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE with OFF as the default. valueOf throws on an unknown stored name and
     * never returns null, so the fallbacks below apply only when no preferences object was
     * returned.
     */
    private Playlist.RepeatMode getRepeatModePref()
    {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String repeatModeStr = preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(repeatModeStr);
        }

        if (repeatMode == null)
        {
            if (this.playlist != null)
            {
                repeatMode = this.playlist.repeatMode;
            }
            else if (this.audioService != null)
            {
                repeatMode = this.audioService.getRepeatMode();
            }
            else
            {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * Same scheme for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getShuffleModePref()
    {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            String shuffleModeStr = preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            shuffleMode = Playlist.ShuffleMode.valueOf(shuffleModeStr);
        }

        if (shuffleMode == null)
        {
            if (this.playlist != null)
            {
                shuffleMode = this.playlist.shuffleMode;
            }
            else if (this.audioService != null)
            {
                shuffleMode = this.audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Our playlist is reshuffled on every choice of SHUFFLE. The service's playlist is reshuffled
     * only when hasSameOrder says its order differs from ours, or when we have no playlist. The
     * new mode then goes to the indicator and the preferences, and the message is shown as a toast
     * when non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Save it into the playlist.
        if (this.playlist != null)
        {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                this.playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean reshuffleIt = (playlist != null) ? (! servicePlaylist.hasSameOrder(playlist)) : true;
                if (reshuffleIt)
                    servicePlaylist.shuffle();
            }
        }

        // Update the indicator.
        updateShuffleIndicator(shuffleMode);

        // Save it into the preferences.
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Display the toast as needed.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The mode goes to the service, our playlist, the indicator and the preferences, in that
     * order; the toast appears only for a non-empty message, so menu choices pass null and show
     * none.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Update the audio service.
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);

        // Save it into the playlist.
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;

        // Update the indicator.
        updateRepeatIndicator(repeatMode);

        // Save it into the preferences.
        SharedPreferences preferences = getPrefs();
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        // Display the toast as needed.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Creates the toast once, then only swaps its text, so the latest message replaces one still
     * on screen.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (this.toast != null)
            {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Overridden with an empty body, so nothing runs here and the base class's version is not
     * called.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * A background of -1 means no swatch color, which leaves the music controls' background alone;
     * the text color always goes through applyThemeColors, where -1 falls back to the toolbar
     * theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTextColor)
    {
        if (swatchBackgroundColor != -1)
        {
            this.toolbarColor = swatchBackgroundColor;

            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * The accent comes from the swatch or, for -1, from the toolbar theme's text color; when the
     * theme attribute is 0 as well, the previous accent stays. iconColor is the theme's secondary
     * text color derived from the accent, then both colors are applied to the controls.
     */
    private void applyThemeColors(int swatchTextColor)
    {
        // -1 means no swatch text color, so take it from the toolbar theme.
        if (swatchTextColor == -1)
        {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                swatchTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
                this.accentColor = swatchTextColor;
            }
        }
        else
        {
            this.accentColor = swatchTextColor;
        }

        this.iconColor = this.accentColor;

        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            this.iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), this.accentColor);
        }

        ImageView playIcon = findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseIcon = findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView title = findViewById(R.id.track_title);
        if (title != null)
            title.setTextColor(accentColor);

        TextView timer = findViewById(R.id.time_current);
        if (timer != null)
            timer.setTextColor(accentColor);

        ImageView prevIcon = findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView nextIcon = findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
            indicatorShuffle.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
            indicatorRepeat.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);

        TextView totalTimer = findViewById(R.id.time_total);
        if (totalTimer != null)
            totalTimer.setTextColor(accentColor);
    }

    /**
     * Context menu group ids, decoded in onContextItemSelected. onCreateItemContextMenu adds INFO,
     * SET_RINGTONE, SET_NOTIFICATION_SOUND, SET_ALARM_SOUND and SHARE; the other groups also have
     * handlers there. The values must stay distinct.
     */
    final class MenuGroup
    {
        static final int SET_RINGTONE = 1;
        static final int SET_NOTIFICATION_SOUND = 2;
        static final int SET_ALARM_SOUND = 3;
        static final int SHARE = 4;
        static final int INFO = 6;
        static final int DOWNLOAD_AND_PLAY = 11;
        static final int DOWNLOAD = 12;
        static final int CANCEL_DOWNLOAD = 13;
        static final int PLAY = 14;
        static final int PLAY_FROM_CACHE = 15;
        static final int PAUSE_PLAYING = 16;
        static final int STOP_PLAYING = 17;
        static final int RESET_POSITION = 18;
        static final int DELETE_FROM_CACHE = 19;
    }

    /**
     * Used both as the runtime permission request code and as the tag stored in
     * pendingPermissionIndex.
     */
    final class RequestId
    {
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 3;
    }

    /**
     * Values passed to SetRingtoneService as the ringtone type; getRingtoneTypeName accepts only
     * these three.
     */
    final class RingtoneType
    {
        static final int RINGTONE = 1;
        static final int NOTIFICATION = 2;
        static final int ALARM = 4;
    }

    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    final class RequestCode
    {
        static final int MANAGE_WRITE_SETTINGS = 50;
    }

    /**
     * Ids for the two managed dialogs used with showDialog, removeDialog and onPrepareDialog.
     */
    private final class DialogId
    {
        static final int TRACK_INFO = 2;
        static final int GETTING_TRACK_INFO = 3;
    }

    /**
     * Receives the stream metadata result for one item. Success goes to showTrackInfo, which posts
     * the dialog swap to the main handler.
     */
    static final class Audio220208ItemCallback implements MetadataFetchTask.TrackInfoListener {
        final Audio220208 owner;
        final AudioItem item;

        Audio220208ItemCallback(Audio220208 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            this.owner.showTrackInfo(item, result);
        }

        @Override
        public final void onError(String html, int errorCode) {
            // Only error codes -3 and -1 keep the stream's url; every other error is dropped without
            // any visible effect.
            if (errorCode == -3 || errorCode == -1) {
                this.owner.lastBadHtml = html;
            }
        }
    }

    /**
     * Receives tag metadata for a file or asset and shows the info dialog directly. A null result
     * leaves artist, album and year empty, and the stream section is always blank.
     */
    static final class Audio220208MetadataCallback implements MetadataCallback {
        final Audio220208 owner;
        final AudioItem item;

        Audio220208MetadataCallback(Audio220208 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata trackInfo) {
            this.owner.removeDialog(DialogId.GETTING_TRACK_INFO);
            this.owner.trackInfoTask = null;
            this.owner.pendingTrackInfoItem = null;
            this.owner.trackInfoTitle = item.title;

            if (trackInfo != null) {
                this.owner.trackInfoArtist = trackInfo.artist;
                this.owner.trackInfoAlbum = trackInfo.album;
                this.owner.trackInfoYear = trackInfo.year;
            } else {
                this.owner.trackInfoArtist = "";
                this.owner.trackInfoAlbum = "";
                this.owner.trackInfoYear = "";
            }

            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(DialogId.TRACK_INFO);
        }
    }

    /**
     * Posted by onPrepareDialog when the asset cannot be opened, so the user still gets the item's
     * own title and description.
     */
    static final class Audio220208FallbackRunnable implements Runnable {
        final Audio220208 owner;
        final AudioItem item;

        Audio220208FallbackRunnable(Audio220208 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        /**
         * Gives the same outcome as a null result in the metadata callback: title and description come
         * from the item and every other field is empty.
         */
        @Override
        public final void run() {
            this.owner.removeDialog(DialogId.GETTING_TRACK_INFO);
            this.owner.trackInfoTask = null;
            this.owner.pendingTrackInfoItem = null;
            this.owner.trackInfoTitle = item.title;
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
            this.owner.trackInfoShoutcast = "";
            this.owner.trackInfoDescription = item.description;
            this.owner.trackInfoScrollY = 0;
            this.owner.showingTrackInfo = true;
            this.owner.showDialog(DialogId.TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item; it removes that dialog and
     * shows a failure toast.
     */
    static final class Audio220208ErrorRunnable implements Runnable {
        final Audio220208 owner;

        Audio220208ErrorRunnable(Audio220208 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(DialogId.GETTING_TRACK_INFO);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
