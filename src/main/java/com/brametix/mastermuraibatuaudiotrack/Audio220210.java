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
 * The activity is its own click listener for every control button and also receives the adapter's
 * row callbacks, so taps on rows arrive in onItemClick and context menus are built in
 * onCreateItemContextMenu.
 */
public class Audio220210 extends AndromoActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    /**
     * Obtained in onCreate. onStart registers all three receivers through it and onStop
     * unregisters them, so broadcasts reach this activity only between those two calls.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop.
     * The null check in onStart keeps a receiver from being registered twice when onStart runs
     * again.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheListener cacheTracker;
    /**
     * Cancelled and cleared in onStop, so no reconciliation pass keeps running after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;

    // Context menu group ids.
    private static final int GROUP_RINGTONE       = 1;
    /**
     * GROUP_RINGTONE, GROUP_NOTIFICATION and GROUP_ALARM double as permission request codes.
     * applyRingtoneWithPermission passes the group id to requestPermissions, and
     * onRequestPermissionsResult switches on the same three values to pick the RingtoneManager
     * type.
     */
    private static final int GROUP_NOTIFICATION   = 2;
    private static final int GROUP_ALARM          = 3;
    private static final int GROUP_SHARE          = 4;
    /**
     * GROUP_TRACK_INFO is handled before the switch in onContextItemSelected. It opens the
     * metadata flow instead of building an intent.
     */
    private static final int GROUP_TRACK_INFO     = 6;

    // Dialog ids.
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * The progress dialog shown while metadata loads. Its onPrepareDialog starts the fetch, and
     * showTrackInfoDialog, TagsCallback and TitleOnlyRunnable remove it before they show
     * DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static AndromoActivity.ActivityHelper parentChecker = new AndromoActivity.ActivityHelper();
    private static boolean sEnabled = true;

    /**
     * The playlist this screen shows. It is replaced wholesale when the manager broadcasts a
     * loaded or expanded playlist, and by the service's own instance in onServiceConnected when
     * both describe the same playlist, so a reference kept elsewhere can go stale.
     */
    private Playlist playlist;

    /**
     * -1 until onCreate replaces it with AppInfo.getDefaultTextId. It is passed to AppInfo when the
     * app name is needed.
     */
    int themeColor = -1;

    // Theme colors
    private int playColor = -536870913;
    private int inactiveColor = -536870913;

    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when the resource arrays need the playlist manager to build the playlist. It selects
     * the manager path or the direct-build path in onCreate, gates saving in onStop and reloading
     * in onRestart, and is kept across recreation under PlaylistIsExpandable.
     */
    private boolean playlistExpandable;

    private LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    private MenuItem refreshMenuItem;

    /**
     * needRefresh keeps the refresh menu item in the menu. progressActive records a spinner start
     * that found no menu item yet. autoPlayPending asks for track 0 on a fresh launch.
     * serviceStarted marks a bind call that onStop has not yet undone.
     */
    private boolean needRefresh, progressActive, autoPlayPending, serviceStarted;
    /**
     * Index from the launching intent's AutoPlayTrack extra; -1 means none. It is used once, by
     * onServiceConnected or refreshPlaylistView, whichever first finds both a playlist and a
     * connected service.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * True while the track info dialog is meant to be up. Its OK button and cancel clear it, and
     * it is saved and restored so the dialog content survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * Content of the track info dialog. showTrackInfoDialog, TagsCallback or TitleOnlyRunnable
     * fill these fields, onPrepareDialog reads them, and onSaveInstanceState stores each one.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the description. It is captured in onSaveInstanceState, reapplied by
     * onPrepareDialog, and reset to 0 whenever new info arrives.
     */
    int trackInfoScrollY;
    /**
     * The track whose metadata is being fetched; non-null means the progress dialog has work to
     * do. It is saved as a Parcelable, so a recreated activity still knows which fetch was open.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running fetch. It is kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * The last stream url for which StreamInfoListener received error code -3 or -1. A live stream
     * with this url skips the network fetch. volatile makes a write on one thread visible to a
     * read on another.
     */
    volatile String lastHtml;

    /**
     * Inflated in onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog and onSaveInstanceState
     * look up child views inside it.
     */
    private View trackInfoView;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it can still
     * point at the service after onStop unbinds. Most users check it for null first.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * The pending ringtone request, kept across the asynchronous permission and settings round
     * trips. -1 in either field means no request. The flows reset both when they finish or the
     * user declines.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;

    /**
     * One Toast reused by showToast, so a new message replaces the text of the visible toast
     * instead of queuing another.
     */
    private Toast toast = null;

    /**
     * Feature switches, all true here. They are read when the context menu is built and again when
     * an entry is chosen; shareMenuEnabled also decides whether the options menu keeps its share
     * item.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * The visibility the blink runnable applies next to the current-time label; it flips on each
     * run.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that constructs the activity, which is the main thread, so runnables
     * posted here run there.
     */
    private final Handler handler = new Handler();

    private int displayRotation = -1;
    /**
     * Cached view lookups. The setters look a view up again while its field is null, and onStop
     * clears trackTitleView and seekBar.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Text last passed to setTrackTitle. It is saved as StatusText and compared with the no_track
     * string to tell whether a real title is showing.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private int toolbarColor;

    /**
     * Set by cacheConnection. Null means the cache service is not reachable; download and delete
     * then fall back to intents, and other cache work is skipped.
     */
    private AudioCacheService audioCacheService;

    /**
     * Runs the runnable below while a track is paused, so the current time flashes.
     * startProgressBlink starts it, resetProgressBlink stops it, and onDestroy stops it for good.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Does nothing until setCurrentTime has looked up and cached the label.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE
                                                           : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service for the playback position and reposts itself a second later only while the
     * service reports playing. The loop therefore ends on pause or stop, and refreshControls
     * starts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Both null checks end the loop. onStop nulls seekBar, so a run already queued after
            // that does not repost.
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getCurrentPosition();

                    // getCurrentPosition returns -1 when there is no position. The label then shows 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    // postDelayed queues the next run on the seek bar's message queue 1000 ms
                    // later.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    // Builds the "listening to" text for a track.
    private String describeTrack(AudioItem target) {
        // Stays empty for a null item or one with neither title nor uri. The result is then the
        // listening_to string with an empty argument, which the share entry detects and replaces
        // with the app name.
        String trackInfo = "";

        if (target != null) {
            final String title = target.title;

            if (title != null && title.length() > 0) {
                final String album = target.album;
                final String artist = target.artist;
                final String year = target.year;

                final boolean hasAlbum = (album != null && album.length() > 0);
                final boolean hasArtist = (artist != null && artist.length() > 0);
                final boolean hasYear = (year != null && year.length() > 0);

                String displayTitle = title;

                // The parenthesised part lists album, artist and year in that order, joined by
                // commas, and is omitted when all three are empty. For example, title Song with
                // artist Band and year 1999 but no album gives Song (Band, 1999).
                if (hasAlbum || hasArtist || hasYear) {
                    displayTitle += " (";

                    if (hasAlbum) {
                        displayTitle += album;

                        if (hasArtist) {
                            displayTitle += ", " + artist;
                        }

                        if (hasYear) {
                            displayTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        displayTitle += artist;

                        if (hasYear) {
                            displayTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        displayTitle += year;
                    }

                    displayTitle += ")";
                }

                // A shareable uri is appended after a space, so the example above becomes Song
                // (Band, 1999) followed by a space and the uri.
                if (target.hasShareableUri()) {
                    if (displayTitle.length() > 0) {
                        displayTitle += " ";
                    }

                    displayTitle += target.uri;
                }

                trackInfo = displayTitle;
            } else {
                // Without a title, the uri alone is used, and only when it is non-empty.
                final String uri = target.uri;

                if (uri != null && uri.length() > 0) {
                    trackInfo = target.uri;
                }
            }
        }
        // listening_to is a format string, and trackInfo is its argument.
        return getString(R.string.listening_to, trackInfo);
    }

    /**
     * Runs the ringtone request once storage write permission is held, and otherwise asks for it.
     * requestCode is a group id and is reused as the permission request code, so
     * onRequestPermissionsResult can finish the same request; the track index waits in
     * permissionTrackIndex meanwhile.
     */
    private void applyRingtoneWithPermission(int requestCode, int trackIndex) {
        // Stored first, so the dialog listeners and the result callback both see the request.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Audio220210.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio220210.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // When the user already declined once, the rationale dialog comes first. Only its
                // OK button issues the system request, using the stored code; the cancel button or
                // a cancelled dialog drops the pending request.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio220210.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission
                ActivityCompat.requestPermissions(Audio220210.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestCode);
            }
        } else {
            // Permission is already held, so the group id is mapped to a RingtoneManager type and
            // the service starts now. Any other code starts nothing.
            switch (requestCode) {
                case GROUP_RINGTONE:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case GROUP_NOTIFICATION:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case GROUP_ALARM:
                    startSetRingtoneService(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // The request is finished here, so the pending values are cleared.
            permissionRequestCode = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Use the PlaylistManager to load the playlist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        // Starts the manager's LOAD action for the playlist saved in Audio220210_playlist.json.
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes
        // PlaylistManagerReceiver expand the playlist from resources. maxAgeMillisecs goes along
        // as an extra; callers pass 86400000, which is 24 × 60 × 60 × 1000 ms (one day), or 0.
        Intent intent = new Intent(
                "com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.action.LOAD",
                null, Audio220210.this, Audio220210_PlaylistManager.class);

        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
                "Audio220210_playlist.json");
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillisecs);

        startService(intent);
    }

    /**
     * Fills the track info fields from a stream's TrackInfo and shows DIALOG_TRACK_INFO. The task
     * and pending item are cleared at once, so nothing treats the fetch as still running. The rest
     * is posted to handler, so the dialog calls run on the main thread whatever thread delivers
     * the result.
     */
    private void showTrackInfoDialog(final AudioItem target, final TrackInfo info) {
        metadataTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";

                    // TrackInfo.empty() is compared by reference. onPrepareDialog passes it to
                    // skip the fetch, and that case, like null, shows only the item's own title
                    // and no stream section.
                    if (info != null && info != TrackInfo.empty()) {
                        String NEWLINE = System.getProperty("line.separator");

                        // A current song title goes under the item title after a blank line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = target.title + NEWLINE + NEWLINE +
                                    info.getSongTitle();
                        } else {
                            trackInfoTitle = target.title;
                        }

                        // Status 0 reads as offline and any other value as online. The listener
                        // counts and the bitrate follow, each on its own line joined with the
                        // platform line separator.
                        shoutcast = getString(info.status == 0 ? R.string.metadata_status_offline
                                                               : R.string.metadata_status_online);
                        shoutcast += (NEWLINE + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + NEWLINE + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) +
                                NEWLINE + getString(R.string.metadata_max_listeners,
                                info.maxListeners) +
                                NEWLINE + getString(R.string.metadata_bitrate,
                                info.bitrate));
                    } else {
                        trackInfoTitle = target.title;
                    }

                    trackInfoShoutcast = shoutcast;

                    // Tag fields stay blank for streams, so onPrepareDialog hides the artist,
                    // album and year sections.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = target.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastHtml(target.uri);
                }
            });
        }
    }

    /**
     * True when url is non-null and differs from lastHtml. A null url gives false, so
     * onPrepareDialog opens the title-only dialog without fetching.
     */
    private boolean differsFromLastHtml(String url) {
        return url != null && !url.equals(lastHtml);
    }

    /**
     * True only when the cache service is bound, uri is non-empty and a file exists at the path
     * the service maps it to. CacheSyncTask calls it with a cache item's file name.
     */
    private boolean isCachedFilePresent(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getCachePath(uri)).exists();
    }

    /**
     * Asks the user first, then opens the system screen where this package can be allowed to
     * modify system settings. The request waits in the permission fields. onActivityResult,
     * reached with request code 50, resumes it through applyRingtoneWithPermission once
     * Settings.System.canWrite returns true.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri opens the settings screen on this app's own
                                // entry.
                                intent.setData(Uri.parse(
                                        "package:com.brametix.mastermuraibatuaudiotrack"));

                                // 50 is the code onActivityResult matches.
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionTrackIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant.
     * cancelListener covers a dialog that is cancelled rather than answered, for example with the
     * back key.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Null or empty text shows nothing.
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
     * Derives playColor and inactiveColor and paints the control strip. swatchColor -1 means no
     * swatch: playColor then comes from the toolbar theme's text color when that theme attribute
     * resolves, and otherwise keeps its value. inactiveColor starts as playColor and is replaced
     * by the theme's secondary text color, with playColor passed along to that lookup.
     */
    private void applyThemeColors(int swatchColor) {
        if (swatchColor == -1) {
            int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

            if (theme != 0) {
                playColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            playColor = swatchColor;
        }

        inactiveColor = playColor;
        int theme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);

        if (theme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, theme), playColor);
        }

        // Play, pause, previous, next, the title and both time labels use playColor. Shuffle and
        // repeat start with inactiveColor until updateShuffleIcon and updateRepeatIcon recolor
        // them by mode.
        ImageView view = findViewById(R.id.play);

        if (view != null) {
            view.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.pause);

        if (view != null) {
            view.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the track title and current time text color
        TextView titleView = findViewById(R.id.track_title);

        if (titleView != null) {
            titleView.setTextColor(playColor);
        }

        TextView currentView = findViewById(R.id.time_current);

        if (currentView != null) {
            currentView.setTextColor(playColor);
        }

        // Update the previous and next button colors
        view = findViewById(R.id.prev);

        if (view != null) {
            view.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.next);

        if (view != null) {
            view.setColorFilter(playColor, PorterDuff.Mode.SRC_IN);
        }

        // Update shuffle and repeat icon colors
        view = findViewById(R.id.indicator_shuffle);

        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        view = findViewById(R.id.indicator_repeat);

        if (view != null) {
            view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        // Update the total time text color
        TextView totalView = findViewById(R.id.time_total);

        if (totalView != null) {
            totalView.setTextColor(playColor);
        }
    }

    /**
     * The checks run in order and each failure shows its own long toast. External storage must be
     * mounted, a playlist loaded, the index valid and the track not a live stream. A ringtone is
     * also refused when the device reports PHONE_TYPE_NONE; notification and alarm sounds skip
     * that check.
     */
    private void startSetRingtoneService(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(
                Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem target = null;

                if (playlist.isValidIndex(trackIndex)) {
                    target = playlist.getItem(trackIndex);
                }

                if (target != null) {
                    if (target.source.isLiveStream()) {
                        Toast.makeText(
                                this,
                                getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeLabel(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!isNonCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            // The service receives the item, its playlist folder and the
                            // RingtoneManager type. Its outcome comes back as a RINGTONE_SET or
                            // ERROR broadcast to SetRingtoneReceiver.
                            Intent msgIntent = new Intent(Audio220210.this,
                                    SetRingtoneService.class);
                            msgIntent.putExtra(
                                    "com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_ITEM",
                                    target);
                            msgIntent.putExtra(
                                    "com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            msgIntent.putExtra(
                                    "com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);

                            startService(msgIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage,
                            ringtoneTypeLabel(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The label is looked up lazily, and a layout without it is ignored.
     */
    private void setTotalTime(String value) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Starts playback of one track through the service and moves this playlist's selection to it.
     * The item is read from the adapter, so nothing plays before refreshPlaylistView has installed
     * one or while the service is not connected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem target = adapter != null ? adapter.getItem(index) : null;

        if (target != null && audioService != null) {
            // The playlist is handed over first so the TRACK_INDEX extra refers to this list.
            // startIndex 0 and autoStart false are set before the play intent goes out.
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);

            startService(intent);

            // Dropping the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When not bound yet, binding with the same intent connects the activity, and
            // onServiceConnected refreshes the controls. Otherwise they refresh now.
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshControls();
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Receives the AudioService instance and reconciles it with this screen: the controls, the
     * blink, which playlist object both sides use, and any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            // The activity reaches the service through the reference inside ServiceBinder, so
            // later calls go straight to the service object.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            refreshControls();

            // A paused player for this playlist shows a blinking position.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startProgressBlink();
            }

            // With a loaded playlist, a non-empty service playlist that is the same playlist
            // replaces this screen's instance, so both sides share its current index and state. An
            // empty or missing service playlist receives this screen's playlist instead. A
            // different non-empty playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // Keep the service's playlist instance when it is the same playlist
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;

                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView.getAdapter();

                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }

                // An explicit AutoPlayTrack index from the launching intent wins over the default
                // start at track 0. Both are cleared, so auto-play happens once per launch. If
                // playlist is still null here, refreshPlaylistView handles them once the playlist
                // arrives.
                // Playback only starts while the player is stopped, or is paused on another
                // playlist.
                boolean canAutoPlay = audioService.isStopped() || (audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist()));

                if (autoPlayTrackIndex >= 0) {
                    if (canAutoPlay) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    if (canAutoPlay) {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }

            refreshModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag changes; audioService keeps its reference.
            serviceBound = false;
        }
    };

    /**
     * Fills audioCacheService when the cache service connects and points it at its cache files by
     * fixed file names.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio220210_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the flag and cacheTracker but keeps audioCacheService.
            cacheBound = false;
            cacheTracker = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio220210_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Only code 50, from requestWriteSettings, is handled here. If the setting is now granted and
     * a request is still pending, the ringtone flow resumes, which may still ask for storage
     * permission. Otherwise the pending request is dropped. Every code also reaches the
     * superclass.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSystemSettings()) {
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    applyRingtoneWithPermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Maps a RingtoneManager type to its label string, and throws IllegalArgumentException for any
     * other value. Its callers pass only TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     */
    private String ringtoneTypeLabel(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }

        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    /**
     * Called on both new and recreated activities.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio220210_activity_title);

        // Inflate music controls
        ViewStub musicControlsStub = findViewById(R.id.music_controls);

        // The stub is replaced by the music_controls layout. NO_ID leaves the inflated root with
        // the id from that layout instead of one set on the stub.
        if (musicControlsStub != null) {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);

            if (musicControlsStub.inflate() == null) {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // Each control button reports to onClick, which dispatches on the view id.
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

        // recyclerView is dereferenced at once, so audio_main must contain R.id.recycler.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = AppInfo.getDefaultTextId(this);
        }

        // The local showingTrackInfo is also true when a metadata fetch was pending, while the
        // field keeps only the saved flag. Either one shortens the load age below.
        boolean fromNotification = false;
        boolean showingTrackInfo = false;

        // Restores the dialog state, status text, spinner flag and playlist mode from the keys
        // written in onSaveInstanceState.
        if (savedInstanceState != null) {
            this.showingTrackInfo = showingTrackInfo =
                    savedInstanceState.getBoolean("ShowingTrackInfo");
            // lastHtml survives recreation, so a stream url that failed is still not fetched
            // again.
            lastHtml = savedInstanceState.getString("LastBad7Html");

            this.pendingTrackInfoItem = savedInstanceState.getParcelable(
                    "GettingTrackInfo");

            if (this.pendingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // A saved title shows right away, before the service connects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null) {
            // -1 when the extra is missing.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play of track 0 applies only to a fresh launch that did not come from the
        // notification. A recreated activity, or one opened from the notification, leaves playback
        // alone.
        this.autoPlayPending = savedInstanceState == null && fromNotification == false;

        // While the manager is already loading or expanding, its broadcast delivers the playlist,
        // so nothing new is started here.
        final boolean isLoadingOrExpanding = Audio220210_PlaylistManager.isLoadingOrExpanding(this);

        // Expandable arrays go through the manager with LOAD. The one-day age of 86400000 ms
        // becomes 0 while a track info dialog or fetch is being restored.
        if (!isLoadingOrExpanding) {
            this.playlistExpandable = Playlist.isExpandable(Audio220210.this,
                    R.array.Audio220210_track_types, R.array.Audio220210_track_files);

            if (playlistExpandable) {
                this.needRefresh = true;

                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ?
                        86400000L : 0L);
            } else {
                // Let's create the playlist from the bundled asset data
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // storageKey matches the one used by expandPlaylist.
                expander.storageKey = "Audio220210/playlist_693459_417767_220210";

                Playlist.PlaylistExpander tmpExpander = expander.loadFromResources(this,
                        R.array.Audio220210_track_files,
                        R.array.Audio220210_track_titles,
                        R.array.Audio220210_track_descriptions,
                        R.array.Audio220210_track_types);

                // Modes come from the saved preferences, so the list opens in the last shuffle and
                // repeat setting.
                tmpExpander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                tmpExpander.shuffleMode = getSavedShuffleMode();
                tmpExpander.repeatMode = getSavedRepeatMode();
                tmpExpander.ownerClassName = getClass().getName();

                this.playlist = tmpExpander.build();

                // The adapter is installed now; auto-play waits for onServiceConnected if the
                // service is not bound yet.
                refreshPlaylistView();
            }
        } else {
            // Only a fresh launch recomputes the flags; a recreated activity keeps the restored
            // ones.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(Audio220210.this,
                                R.array.Audio220210_track_types, R.array.Audio220210_track_files);

                this.needRefresh = this.playlistExpandable;
            }

            // A running expansion shows the spinner. If the menu is not built yet,
            // startRefreshSpinner only sets progressActive, and onCreateOptionsMenu starts the
            // spinner later.
            if (Audio220210_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(
                Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 means no toolbar swatch yet; onToolbarSwatchReady repaints when one arrives.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs without content. onPrepareDialog, which runs each time
     * showDialog shows them, fills DIALOG_TRACK_INFO and starts the fetch for
     * DIALOG_GETTING_TRACK_INFO.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState search inside
                // it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both mark the dialog as closed, so
                                // onSaveInstanceState records it as closed and onPrepareDialog
                                // stops filling it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
            }
            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and forgets its item.
                // The dialog is removed only when a task was running.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface di) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
        }

        return super.onCreateDialog(id);
    }

    /**
     * Removes items that do not apply: share when shareMenuEnabled is false, and refresh when
     * needRefresh is false. refreshMenuItem is kept only while the item exists, so
     * startRefreshSpinner and stopRefreshSpinner can act on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);

            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            // A spinner requested before the menu existed starts now.
            if (progressActive){
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch and stops the blink timer. audioService is dropped here, not in
     * onStop.
     */
    @Override
    protected void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        if (blinkTimer != null) {
            blinkTimer.stop();
        }

        super.onDestroy();
    }

    /**
     * Items handled here set result to true. The shuffle items set it to false, so the superclass
     * also sees them and its answer decides the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        Playlist.RepeatMode repeatMode;

        switch (item.getItemId()) {
            // The share text prefers what the service is playing: its now-playing text, unless it
            // is the no_track placeholder, plus a shareable uri. Without a current track in the
            // service, the text comes from this playlist's selected item through describeTrack,
            // and an empty result falls back to the app name.
            case R.id.share:
                String shareMessage = "";

                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();

                    if (title != null && title.length() > 0 && !title.equals(
                            getString(R.string.no_track))) {
                        shareMessage = getString(R.string.listening_to, title);
                    }

                    AudioItem current = audioService.getCurrentItem();

                    if (current != null && current.hasShareableUri()) {
                        if (shareMessage.length() > 0) {
                            shareMessage += " ";
                        }

                        shareMessage += current.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    shareMessage = describeTrack(playlist.getCurrentItem());
                }

                if (shareMessage.length() == 0) {
                    shareMessage = getString(R.string.listening_to,
                            AppInfo.getAppName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, shareMessage);

                startActivity(intent);

                result = true;
                break;
            // Stop goes to the service as an intent, like the other transport actions.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, Audio220210.this, audioService.getClass()));
                }
                result = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            // Repeat items act only with a loaded playlist. Otherwise result stays false and the
            // superclass gets the item.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    result = true;
                }
                break;
            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                result = true;
                break;
            // Saves the list position and playback state, then rebuilds the playlist through the
            // manager's EXPAND action.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                analyticsEventName();
                getActivityTitleForAnalytics();

                result = true;
                break;
        }

        // Returns true when this method or the superclass handled the item.
        if (!result && !super.onOptionsItemSelected(item)) {
            return false;
        }
        return true;
    }

    /**
     * Saves the list position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * For DIALOG_TRACK_INFO, copies the trackInfo fields into the inflated view, hiding each
     * section's heading, divider and text when its value is null or empty. For
     * DIALOG_GETTING_TRACK_INFO, starts the fetch that fits pendingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            // Nothing is filled unless showingTrackInfo is set and the view exists.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = trackInfoView.findViewById(
                        R.id.title_text);

                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title string instead.
                    titleText.setText(trackInfoTitle == null ||
                            trackInfoTitle.length() == 0 ? getString(
                            R.string.track_has_no_title) : trackInfoTitle);
                }

                // The same visibility rule repeats for artist, album, year, stream details and
                // description.
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear == null || trackInfoYear.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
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
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }

                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = trackInfoView.findViewById(
                                R.id.scrollview);

                        if (scrollView != null) {
                            // Posting defers the scroll until after layout, so the restored offset
                            // applies to the measured content.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // There are three routes. A live stream fetches stream info unless its url equals
            // lastHtml; an asset reads tags from the packaged file; anything else reads tags over
            // HTTP. Each route records its task in metadataTask, so a cancel can stop it.
            final AudioItem target = pendingTrackInfoItem;

            if (target != null) {
                if (target.source.isLiveStream()) {
                    final boolean differsFromLast = differsFromLastHtml(target.uri);

                    if (differsFromLast) {
                        pendingTrackInfoItem = target;

                        MetadataFetchTask fetchTask = new MetadataFetchTask(
                                new StreamInfoListener(this, target));
                        metadataTask = fetchTask;
                        // The stream url is the only argument. StreamInfoListener then receives
                        // either the info or an error code.
                        fetchTask.execute(new String[]{target.uri});
                    } else {
                        // The url failed before, so the dialog opens with the title only.
                        showTrackInfoDialog(target, TrackInfo.empty());
                    }
                } else {
                    pendingTrackInfoItem = target;

                    // TagsCallback shows the tags when the task reports back.
                    final MetadataCallback listener = new TagsCallback(this, target);

                    if (target.isAsset()) {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;

                        try {
                            String assetFile = target.uri;
                            // Asset paths are relative to the playlist folder. For example, folder
                            // "Audio220210/playlist_693459_417767_220210" and uri "a.mp3" open
                            // "Audio220210/playlist_693459_417767_220210/a.mp3". A null or empty
                            // folder leaves the uri as is, as does a playlist not loaded yet.
                            String folder = playlist != null ? playlist.folder : null;

                            if (folder != null && !"".equals(folder)) {
                                assetFile = folder + "/" + assetFile;
                            }

                            // openFd works only for assets stored uncompressed in the package. An
                            // IOException here drops the fetch and falls back to the title-only
                            // dialog.
                            AssetFileDescriptor afd = getAssets().openFd(assetFile);
                            assetTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            metadataTask = null;
                            pendingTrackInfoItem = null;

                            if (handler != null) {
                                handler.post(new TitleOnlyRunnable(this, target));
                            }
                        }
                    } else {
                        // Remote files hand their uri to HttpMetadataTask.
                        HttpMetadataTask httpTask = new HttpMetadataTask(listener);
                        metadataTask = httpTask;

                        httpTask.execute(new String[]{target.uri});
                    }
                }
            } else {
                // With nothing pending, the dialog is removed and the failure is shown in a later
                // message, after showDialog has finished with it.
                if (handler != null) {
                    handler.post(new InfoErrorRunnable(this));
                }
            }
        }
    }

    /**
     * Checks the submenu entries that match the saved shuffle and repeat modes each time the menu
     * is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenuItem;
        SubMenu shuffleModeMenu;
        MenuItem menuItem;

        shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleModeMenuItem != null) {
            shuffleModeMenu = shuffleModeMenuItem.getSubMenu();

            if (shuffleModeMenu != null) {
                menuItem = shuffleModeMenu.findItem(
                        getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatModeMenu = repeatModeMenuItem.getSubMenu();

            if (repeatModeMenu != null) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                // Any mode other than ONE_TRACK and ALL_TRACKS checks the off entry.
                int id = R.id.repeat_mode_off;

                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                menuItem = repeatModeMenu.findItem(id);

                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * requestCode is the group id that applyRingtoneWithPermission sent. On a grant, the ringtone
     * service starts for the stored track. A denial, or an empty result array from an interrupted
     * request, does nothing. The pending request is cleared in every case, including codes handed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case GROUP_RINGTONE: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionTrackIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case GROUP_NOTIFICATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionTrackIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case GROUP_ALARM: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(permissionTrackIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }

        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    /**
     * Only an expandable playlist is re-read on return. A status of EXPANDED expands again, SAVED
     * loads the file with the one-day limit, and any other status keeps the current playlist.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.onActivityRestart();

            PlaylistStatus saveStatus = Audio220210_PlaylistManager.readStatus(this);

            if (saveStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (saveStatus == PlaylistStatus.SAVED){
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
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The dialog's scroll offset is captured only while the
     * dialog is showing; otherwise the key is absent and onCreate reads 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so onCreate can treat the info flow as still open.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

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
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to AudioService, registers the receivers and refreshes the controls. Binding uses
     * BIND_AUTO_CREATE with the START action and player type 0, so the service is created if
     * needed. The connection result arrives later in onServiceConnected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        // serviceStarted stays true from the bind call until onStop, so a repeated onStart
        // before onServiceConnected does not bind a second time.
        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;

            Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.START", null,
                    Audio220210.this, AudioService.class);
            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Covers state, now-playing text, position, track change and error broadcasts.
        // AudioServiceReceiver drops them unless the service plays this playlist.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        // Outcomes of SetRingtoneService.
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        // Playlist manager outcomes: loaded, not loaded, saved, expanded and error.
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Runs before the bind completes. The controls therefore show the not-playing state unless
        // audioService survives from an earlier start.
        refreshControls();
    }

    /**
     * Undoes onStart. A playlist built by the manager is saved first, but not while the manager is
     * still saving or expanding.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio220210_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // serviceStarted covers a bind whose connection has not arrived yet, so that bind is
        // undone too.
        if (serviceBound || serviceStarted) {
            unbindService(playerConnection);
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

        // Clearing these cached views makes the next use look them up again. A null seekBar also
        // ends the progressUpdater loop.
        trackTitleView = null;
        seekBar = null;

        // Collapses the refresh spinner and clears progressActive.
        stopRefreshSpinner();
    }

    /**
     * defaultColor -1 leaves the control strip background unchanged. The swatch color, which may
     * be -1, goes to applyThemeColors.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultColor, int swatchColor) {
        if (defaultColor != -1) {
            toolbarColor = defaultColor;

            // Set the background color for the music controls
            LinearLayout musicControls = findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Transport buttons become intents to AudioService. Previous and next go to the service only
     * when it plays this playlist; otherwise they move this playlist's selection and redraw the
     * list. Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, each change confirmed
     * by a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            // Play hands this playlist to the service and asks for its current index, or 0 with no
            // playlist. Nothing happens before the service is connected.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;

                    Intent intent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio220210.this,
                            audioService.getClass());
                    intent.putExtra(
                            "com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra(
                            "com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE",
                            0);
                    startService(intent);

                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio220210.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio220210.this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio220210.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    // Moving the selection locally lets previous and next choose a track before
                    // anything plays; the adapter redraw shows the new selection.
                    playlist.moveToPrevious();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(
                            audioService.getNextAction(), null,
                            Audio220210.this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the saved mode, not the playlist field, so it agrees with the
                // icon and the options menu.
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();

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
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Every context-menu entry uses the track position as its item id and the action as its
        // group id; see onCreateItemContextMenu. An item id of -1 carries no track and goes to the
        // superclass.
        int position = item.getItemId();

        if (position != -1) {
            int groupId = item.getGroupId();

            // Track info skips the switch. It stores the item and shows the progress dialog, whose
            // onPrepareDialog starts the fetch. It returns true even when there is no playlist or
            // item.
            if (groupId == GROUP_TRACK_INFO) {
                if (playlist != null) {
                    AudioItem target = playlist.getItem(position);

                    if (target != null) {
                        target.source.isLiveStream();

                        pendingTrackInfoItem = target;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                return true;
            }

            Intent intent = null;

            // A case that breaks without returning still reaches the return true after the switch,
            // so a disabled entry counts as handled. Only the default case passes the item to the
            // superclass.
            switch (groupId) {
                case GROUP_RINGTONE: {
                    // The settings permission is checked before storage. Without it,
                    // requestWriteSettings waits for the settings screen and the flow resumes in
                    // onActivityResult.
                    if (ringtoneEnabled) {
                        if (canWriteSystemSettings()) {
                            applyRingtoneWithPermission(GROUP_RINGTONE, position);
                        } else {
                            requestWriteSettings(GROUP_RINGTONE, position);
                        }
                        return true;
                    }
                    break;
                }
                case GROUP_NOTIFICATION: {
                    if (notificationEnabled) {
                        if (canWriteSystemSettings()) {
                            applyRingtoneWithPermission(GROUP_NOTIFICATION, position);
                        } else {
                            requestWriteSettings(GROUP_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;
                }
                case GROUP_ALARM: {
                    if (alarmEnabled) {
                        if (canWriteSystemSettings()) {
                            applyRingtoneWithPermission(GROUP_ALARM, position);
                        } else {
                            requestWriteSettings(GROUP_ALARM, position);
                        }
                        return true;
                    }
                    break;
                }
                case GROUP_SHARE: {
                    if (shareEnabled) {
                        if (playlist != null) {
                            AudioItem target = playlist.getItem(position);

                            if (target != null) {
                                String message = describeTrack(target);

                                // describeTrack gives exactly the listening_to text with an empty
                                // argument when the item has neither title nor uri. That text is
                                // replaced with the app name.
                                if (message.equals(getString(R.string.listening_to, ""))) {
                                    message = getString(R.string.listening_to,
                                            AppInfo.getAppName(this, themeColor));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                }
                case 11: {
                    // Download the track and play it when done
                    if (playlist != null) {
                        AudioItem target = playlist.getItem(position);

                        if (target != null && target.isDownloadable() && !target.source.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // IdGenerator.nextId(). Intents that differ only in extras would
                            // otherwise match an existing PendingIntent, and with flags 0 the
                            // earlier extras would be kept.
                            int requestCode = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String title = target.title;

                            // The play intent carries what AudioService needs to start this track
                            // later: index, player type, playlist id, the manager's action prefix,
                            // the title, and a PendingIntent that reloads the playlist file.
                            Intent playIntent = new Intent(
                                    "com.brametix.mastermuraibatuaudiotrack.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX",
                                    position);
                            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE",
                                    0);

                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_ID",
                                        currentPlaylist.playlistId);
                            }

                            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_MANAGER_PREFIX",
                                    Audio220210_PlaylistManager.getActionPrefix());

                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TITLE",
                                        title);
                            }

                            Intent loadIntent = Audio220210_PlaylistManager.createLoadIntent(this,
                                    "Audio220210_playlist.json");
                            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

                            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);

                            // With the cache service bound, download receives the PendingIntent
                            // directly. Otherwise the same request goes out as a DOWNLOAD intent
                            // with AUTOPLAY true.
                            if (autoplayIntent != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(target.uri, false, true,
                                            autoplayIntent);
                                } else {
                                    Intent downloadIntent = new Intent(
                                            "com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI",
                                            target.uri);
                                    downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY",
                                            true);
                                    downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT",
                                            autoplayIntent);
                                    startService(downloadIntent);
                                }

                                analyticsEventName();
                                getActivityTitleForAnalytics();
                                return true;
                            }

                            // Without a PendingIntent, the error toast shows and the item still
                            // counts as handled.
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                    break;
                }
                case 12: {
                    // Download the track
                    if (playlist != null) {
                        AudioItem target = playlist.getItem(position);

                        if (target != null && target.isDownloadable() && !target.source.isLiveStream()) {
                            // The bound cache service downloads directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY false reaches the service.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(target.uri);
                                return true;
                            }

                            Intent downloadIntent = new Intent(
                                    "com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI",
                                    target.uri);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancel a download
                    if (playlist != null && audioCacheService != null) {
                        // Cancelling needs the bound cache service; without it the case breaks.
                        AudioItem target = playlist.getItem(position);

                        if (target != null) {
                            audioCacheService.cancelDownload(target.uri);
                            return true;
                        }
                    }
                    break;
                }
                case 14:
                // Groups 14 and 15 both start playback of the chosen track.
                case 15: {
                    playTrack(position);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                    return true;
                }
                case 16: {
                    // Pause the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        // Reached only when the chosen row is the current track of the playlist
                        // the service plays.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, Audio220210.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 17: {
                    // Stop the current track
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, Audio220210.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                    break;
                }
                case 18: {
                    // Reset the playback position of the track
                    if (audioService != null && playlist != null) {
                        // When the row is the service's current track, the player seeks to 0 and
                        // the cached progress is zeroed too. For any other row only the cache's
                        // stored progress is zeroed, which needs the cache service. The list then
                        // redraws so the row shows the reset.
                        boolean changed = false;

                        if (playlist.isSamePlaylist(audioService.getPlaylist())
                                && playlist.isCurrentIndex(position)) {
                            audioService.startIndex = 0;
                            audioService.setAutoStart(false);
                            audioService.seekTo(0);

                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getUriAt(position), 0);
                            }

                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(position), 0);
                            changed = true;
                        }

                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    // Delete the cached file
                    if (playlist != null) {
                        AudioItem target = playlist.getItem(position);

                        if (target != null) {
                            // Deletes through the bound service, and otherwise sends a DELETE
                            // intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCache(target.uri);
                                return true;
                            }

                            Intent deleteIntent = new Intent(
                                    "com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI",
                                    target.uri);
                            startService(deleteIntent);
                            return true;
                        }
                    }
                    break;
                }
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Builds the context menu for one row. Each entry's item id is the row position and its group
     * id the action, the pair onContextItemSelected decodes. An invalid position or a missing
     * playlist leaves the menu empty.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        AudioItem target = null;

        if (playlist != null && playlist.isValidIndex(position)) {
            target = playlist.getItem(position);

            // Track info is offered only when the row has an item, which also gives the header its
            // title.
            if (target != null) {
                menu.setHeaderTitle(target.title);
                menu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs isNonCellularDevice to return true, the same condition
            // startSetRingtoneService checks.
            if (ringtoneEnabled && isNonCellularDevice()) {
                menu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(GROUP_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(GROUP_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A tap plays the tapped track; negative positions are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies the manager's results. LOADED and EXPANDED replace playlist with the manager's
     * current one, reapply the saved modes, sync it into the service and redraw; LOADED also saves
     * it and refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED starts an
     * expansion, and ERROR stops the spinner when expansion failed.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the old playlist before it is replaced. The service is updated
                // when it has no playlist or already plays this one.
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist tmpPlaylist = Audio220210_PlaylistManager.getCurrentPlaylist();

                // A null from the manager leaves the current playlist and controls as they were.
                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;

                    // The saved preferences override whatever modes the loaded copy carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    refreshModeIndicators();

                    // A loaded playlist is written back to the file at once.
                    savePlaylistToFile();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    refreshControls();

                    // A service paused on this playlist restarts the blinking time.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startProgressBlink();
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // The playlist is built again from resources through EXPAND.
                expandPlaylist();
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean updateService = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist tmpPlaylist = Audio220210_PlaylistManager.getCurrentPlaylist();

                if (tmpPlaylist != null) {
                    playlist = tmpPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    refreshModeIndicators();

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner stops even when the manager had no playlist to give.
                stopRefreshSpinner();
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf needs the extra to be the exact name of a PlaylistStatus constant.
                    // Only ERROR_EXPANDING has an effect.
                    PlaylistStatus playlistStatus =
                            PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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

    /**
     * Mirrors AudioService broadcasts in the controls, but only while the service plays this
     * playlist. For another playlist every broadcast is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must name a PlaybackState constant for valueOf.
                String state = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.STATE");
                intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title and the pause button and zeroes the position.
                    // Stopped zeroes it and blanks a real title. Playing rebuilds the controls,
                    // which restarts the position loop. Paused shows the play button and blinks
                    // the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        resetProgressBlink();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetProgressBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshControls();
                        updatePlayPauseButtons(true);
                        resetProgressBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startProgressBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar and label follow the position the service reports, or 0 when the
                // extra is missing.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.brametix.mastermuraibatuaudiotrack.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
                return;
            }

            if ("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlaying = intent.getStringExtra(
                        "com.brametix.mastermuraibatuaudiotrack.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track. A non-empty text is blanked when the service is
                // stopped and a real title is showing, matching the Stopped case.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }

                setTrackTitle(nowPlaying);
                return;
            }

            // TRACK_CHANGED makes this condition false, so only ERROR shows its message in the
            // title.
            if (!"com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED".equals(action)
                    && "com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra(
                        "com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");

                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Receives a live stream's info from MetadataFetchTask and opens the dialog through
     * showTrackInfoDialog. Like the other nested helpers below, it is static and holds the
     * activity in a field.
     */
    static final class StreamInfoListener implements MetadataFetchTask.TrackInfoListener {
        final Audio220210 audio;
        final AudioItem item;

        StreamInfoListener(Audio220210 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            this.audio.showTrackInfoDialog(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the url in lastHtml. Every other code is ignored.
            switch(code) {
                case -3: 
                case -1: {
                    this.audio.lastHtml = url;
                    return;
                }
                default: {
                    return;
                }
            }
        }
    }

    /**
     * Receives tag metadata for a file or asset and shows it. It removes the progress dialog,
     * clears the fetch state, copies artist, album and year (or blanks them for a null result),
     * then opens DIALOG_TRACK_INFO.
     */
    static final class TagsCallback implements MetadataCallback {
        final Audio220210 audio;
        final AudioItem item;

        TagsCallback(Audio220210 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata info) {
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.audio.metadataTask = null;
            this.audio.pendingTrackInfoItem = null;
            this.audio.trackInfoTitle = this.item.title;
            if(info != null) {
                this.audio.trackInfoArtist = info.artist;
                this.audio.trackInfoAlbum = info.album;
                this.audio.trackInfoYear = info.year;
            }
            else {
                this.audio.trackInfoArtist = "";
                this.audio.trackInfoAlbum = "";
                this.audio.trackInfoYear = "";
            }

            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when an asset cannot be opened. It shows the info dialog with the item's title and
     * description and no tags.
     */
    static final class TitleOnlyRunnable implements Runnable {
        final Audio220210 audio;
        final AudioItem item;

        TitleOnlyRunnable(Audio220210 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            this.audio.metadataTask = null;
            this.audio.pendingTrackInfoItem = null;
            this.audio.trackInfoTitle = this.item.title;
            this.audio.trackInfoArtist = "";
            this.audio.trackInfoAlbum = "";
            this.audio.trackInfoYear = "";
            this.audio.trackInfoShoutcast = "";
            this.audio.trackInfoDescription = this.item.description;
            this.audio.trackInfoScrollY = 0;
            this.audio.showingTrackInfo = true;
            this.audio.showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Posted when the progress dialog is prepared with no pending item. It removes that dialog and
     * reports the failure.
     */
    static final class InfoErrorRunnable implements Runnable {
        final Audio220210 audio;

        InfoErrorRunnable(Audio220210 audio) {
            this.audio = audio;
        }

        @Override
        public final void run() {
            this.audio.removeDialog(DIALOG_GETTING_TRACK_INFO);
            // Dialog 3 is closed before the message appears.
            Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Brings the cache states of the playlist's items in line with the cached files
     * and the player's state.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's playlist and
         * services through it.
         */
        Audio220210 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;

            if (playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = CachePreferences.isCacheEnabled();
                boolean downloadAllowed = CachePreferences.isQueueEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem current = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem target = activity.playlist.getItem(i);

                        if (target != null) {
                            String uri = target.uri;
                            boolean isCurrent = target.isSameTrack(current);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                // A downloaded item whose file is gone, or whose cache is
                                // disabled, loses the flag. An item in state DOWNLOADED without
                                // the flag gets it back if its file exists, and otherwise drops to
                                // NONE.
                                if (cacheItem.downloaded) {
                                    if (!(storageAvailable && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued items start downloading only when CachePreferences allows
                                // it and the item is cacheable and not live.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (target.isDownloadable() && !target.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(target.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!samePlaylist || !isCurrent)) {
                                    // A track still marked PLAYING or STREAMING that is not the
                                    // current track of the playlist the service plays becomes
                                    // STOPPED.
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track becomes STREAMING or PLAYING while playing, and
                            // PAUSED while paused. Any other player state leaves it as it is.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState newStatus;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setStatus(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the file checks run, and continue skips items whose
                    // state already matches.
                    int size = activity.playlist.size();
                    changed = false;

                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem target = activity.playlist.getItem(i);

                        if (target != null) {
                            String uri = target.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                                if (cacheItem.downloaded) {
                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setDownloaded(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    if (storageAvailable && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            // The Boolean reaches onPostExecute on the main thread.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;

            // Redraws only when something changed and the task was not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Tests if this device is a phone.
     */
    private boolean isNonCellularDevice() {
        final TelephonyManager man = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // True when no TelephonyManager is available or the phone type is anything but
        // PHONE_TYPE_NONE. False only for a device that reports no phone radio.
        return man == null || man.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Gives audio_event; toLowerCase uses the default locale.
     */
    private static String analyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the control strip from the service. Without a service, or with one on another
     * playlist, everything resets to zeros and the no_track title. Otherwise the seek range,
     * position, times and title come from the service, the seek listener is attached, and the
     * position loop restarts while playing.
     */
    private void refreshControls() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService == null || !isPlayingThisPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetProgressBlink();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);

                // getDuration sets the seek range, so positions from the service map straight onto
                // the bar.
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no view is cached or no real title is
                    // showing, so an error message or other status stays.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {

                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int seekPosition = audioService.getCurrentPosition();
                    String currentTime;

                    // -1 from getCurrentPosition or getDuration shows as 0:00.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        currentTime = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTime = "0:00";
                    }

                    setCurrentTime(currentTime);

                    String totalTime;

                    seekPosition = audioService.getDuration();

                    if (seekPosition != -1) {
                        totalTime = TimeFormatter.format(seekPosition);
                        setTotalTime(totalTime);
                    } else {
                        totalTime = "0:00";
                        setTotalTime(totalTime);
                    }

                    // Each call while playing posts one more run; the loop reposts itself only
                    // while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Set again on each call. Only user drags seek, and only while the service still
                // plays this playlist at the moment of the drag; the label follows the drag either
                // way.
                seekBar.setOnSeekBarChangeListener(
                        new SeekBar.OnSeekBarChangeListener() {
                            @Override
                            public void onProgressChanged(SeekBar seekBar,
                                                          int progress, boolean fromUser) {
                                if (fromUser && audioService != null) {
                                    if (isPlayingThisPlaylist()) {
                                        audioService.seekTo(progress);
                                    }

                                    String currentTime = TimeFormatter.format(progress);
                                    setCurrentTime(currentTime);
                                }
                            }

                            @Override
                            public void onStartTrackingTouch(SeekBar seekBar) {
                            }

                            @Override
                            public void onStopTrackingTouch(SeekBar seekBar) {
                            }
                        });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Zeroes the bar and the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    private void startProgressBlink() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the blink and forces the label visible, since the blink may have left it hidden. With
     * no label cached yet, the timer keeps running.
     */
    private void resetProgressBlink() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Both icons follow the saved preferences, not the playlist fields.
     */
    private void refreshModeIndicators() {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * SEQUENTIAL shows the shuffle icon in inactiveColor. SHUFFLE keeps the current drawable and
     * tints it playColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = playColor;
                    break;
                default:
                    shuffleButton.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF uses the plain repeat icon in inactiveColor. ONE_TRACK uses the repeat-one icon and
     * ALL_TRACKS the plain icon, both ending with a playColor tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);

        if (indicatorRepeat != null) {
            int color;

            switch (repeatMode) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = playColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    color = playColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources()
                            .getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Records the text in statusText even when no title view exists, so the value is still saved
     * and compared later.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Expands the refresh action view when the menu item exists. Without it progressActive becomes
     * true, and onCreateOptionsMenu starts the spinner once the menu is built.
     */
    private void startRefreshSpinner() {
        boolean result = false;

        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            result = true;
        }

        progressActive = !result;
    }

    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressActive = false;
    }

    /**
     * Installs or updates the playlist adapter, restores the list position and
     * starts a pending automatic playback.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as its click and context-menu
        // listener; later calls only swap the playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio220210);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restores the scroll position that savePlaybackState stored under listIndex, or 0 when
        // none was stored.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null) {
            if (audioService != null) {
                // Auto-play only starts while the player is stopped, or is paused on another
                // playlist. An explicit index is dropped after this check either way. With no
                // service yet, both requests wait for onServiceConnected.
                if (autoPlayTrackIndex >= 0) {
                    boolean isSamePlaylist = playlist
                            .isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused()
                            && !isSamePlaylist)) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                } else if (autoPlayPending) {
                    boolean isSamePlaylist = playlist
                            .isSamePlaylist(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused()
                            && !isSamePlaylist)) {
                        playTrack(0);
                    }
                } else {
                    // Nothing is pending, so autoPlayPending stays as it is.
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the current track
     * when the service plays the same playlist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();

            // With no playlist in the service, the new one is handed over as it is.
            if (oldPlaylist != null) {
                Playlist.resetShared();

                // Callers have already stored newPlaylist in playlist, so this compares the
                // service's playlist with the new one. When they match, the index is left alone
                // and only the playback state is copied.
                if (!oldPlaylist.matches(playlist)) {
                    // A different playlist in the service is left untouched and nothing is handed
                    // over.
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The old index is reused while it still points at the service's current item.
                    // Otherwise the item is looked up in the new list, first as an item and then
                    // by uri. For example, old index -1 with the current item at position 5 of the
                    // new list gives 5.
                    int index = oldPlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(
                            index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    // An index not valid in the new list, including -1, leaves the new list's
                    // selection unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new playlist takes the service's playback state, so the list shows it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * A named preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
     * getPreferences, which holds the list position.
     */
    private SharedPreferences getActivityPrefs() {
        return getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Returns the stored repeat mode, or OFF when none was stored. The stored text must be a
     * RepeatMode constant name, as setRepeatMode writes it. The playlist and service are consulted
     * only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) {
            String mode = prefs.getString(
                    "REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());

            repeatMode = Playlist.RepeatMode.valueOf(mode);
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
     * Returns the stored shuffle mode, or SEQUENTIAL when none was stored. The text must be a
     * ShuffleMode constant name, as setShuffleMode writes it. The playlist, the service and the
     * SEQUENTIAL default are used only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        SharedPreferences prefs = getActivityPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) {
            String mode = prefs.getString(
                    "PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());

            shuffleMode = Playlist.ShuffleMode.valueOf(mode);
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
     * Stores the first fully visible row (0 when no row is fully visible) and, with a playlist,
     * its playback state name and current index in this activity's private preferences. commit
     * writes synchronously. Nothing is saved before layoutManager exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs =
                    getPreferences(Context.MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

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
     * Asks the manager to build the playlist from the resource arrays and save it to
     * Audio220210_playlist.json afterwards. The expander's playlist, carrying storage key, origin,
     * saved modes and owner class, is placed in the manager before the intent starts. The result
     * arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts now.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio220210_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.storageKey = "Audio220210/playlist_693459_417767_220210";
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio220210_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio220210_track_files);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio220210_track_titles);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio220210_track_descriptions);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio220210_track_types);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
                "Audio220210_playlist.json");
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);

        startRefreshSpinner();
    }

    /**
     * The playlist reaches the manager through setCurrentPlaylist, not the intent; only the file
     * name travels as an extra, and PLAYLIST_SAVED reports completion.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent(
                "com.brametix.mastermuraibatuaudiotrack.Audio220210.PlaylistManager.action.SAVE",
                null, Audio220210.this, Audio220210_PlaylistManager.class);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
                "Audio220210_playlist.json");
        Audio220210_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Applies the mode to the service, the playlist and the icon, stores it under REPEAT_MODE and
     * shows message if it is non-empty. A null message, as from the options menu, shows nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                                String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, shuffling each for SHUFFLE,
     * then updates the icon and stores PLAYLIST_MODE. SEQUENTIAL only changes the mode field; no
     * reordering call is made here.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                               String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;

        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;

            // Shuffle the service's copy unless it is the very playlist shuffled above
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getActivityPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * True whenever the service holds a playlist that isSamePlaylist matches, whether playing,
     * paused or stopped. It gates broadcasts, seeking, previous and next, and the pause button.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible: pause only when isPlaying is true and the service
     * plays this playlist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();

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
     * Before API level 23 there is no per-app switch for this setting, so the method returns true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
}
