/*
 * Runs a track-list player screen that drives a bound AudioService and mirrors its state in a seek
 * bar, play and pause buttons, time and title views, and a RecyclerView list. At creation the
 * playlist is either built at once from resource arrays or, when those arrays are expandable,
 * requested from the playlist manager service, which answers through PlaylistManagerReceiver
 * broadcasts. onStart binds the audio service and registers three local receivers, and onStop
 * saves, unbinds and unregisters them, so service-driven updates arrive only between those two
 * calls. Shuffle and repeat modes live in shared preferences and are copied onto both the
 * activity's playlist and the service's. Context menu groups send one track to ringtone setting
 * behind permission checks, sharing, cache downloads, playback commands or a track-info dialog
 * filled by background metadata tasks.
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
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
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
 * Registers itself as the click listener of the control buttons and as the adapter's item-click
 * and context-menu callback, so onClick, onItemClick and onCreateItemContextMenu all land in this
 * class.
 */
public class Audio220211 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getDefaultTextId, and it is then passed
     * to AppInfo.getAppName whenever share text has to fall back to the app name.
     */
    int fallbackColor = -1;
    /**
     * Last text put in the title view, kept even while the view is missing so onSaveInstanceState
     * can save it. Several paths compare it with R.string.no_track to decide whether a new title
     * may overwrite it.
     */
    String statusText;
    /**
     * Static, so one helper is shared by every instance; only isParentReachable uses it.
     */
    private static ActivityHelper themeChecker = new ActivityHelper();
    private LocalBroadcastManager broadcastManager;
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected and onStop.
     */
    private boolean serviceBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. onStart binds only when
     * this and serviceBound are both false, and onStop unbinds when either is true, so at most one
     * bind is outstanding.
     */
    private boolean serviceStarting = false;
    /**
     * These four flags gate both the context menu entries added in onCreateItemContextMenu and the
     * matching handlers in onContextItemSelected. All start true and nothing in this class changes
     * them.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    /**
     * Read by onCreateOptionsMenu: true keeps the share item as an always-shown action with an
     * icon, false removes it.
     */
    private boolean shareActionVisible = true;
    /**
     * Flips on every blink tick, so the current-time view alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * True when the resource arrays need expanding by the playlist manager. Then the list comes
     * from loading or expanding, onStop saves it and onRestart reloads it; saved across recreation
     * as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that did not come from a notification. Whichever of
     * onServiceConnected or refreshList first has both a playlist and a service consumes it,
     * starting track 0 at most once.
     */
    private boolean autoPlayPending;
    private boolean retained;
    /**
     * Remembers that the refresh spinner should show once the refresh menu item exists; saved as
     * "StartProgressWhenActionReady" so a rotation during expansion keeps the spinner.
     */
    private boolean refreshInProgress;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; true whenever the
     * playlist is expandable.
     */
    private boolean needRefreshAction;
    private boolean cacheBound;
    /**
     * Swatch colour from onToolbarSwatchReady, used as the control bar background.
     */
    private int toolbarColor;
    /**
     * Views are found lazily on first use. onStop sets titleView and seekBar back to null, so the
     * next access looks them up again.
     */
    private TextView titleView, currentTimeView, totalTimeView;
    private ImageButton playButton, pauseButton;
    private SeekBar seekBar;
    /**
     * Filled from the binder in onServiceConnected and set to null in onDestroy; nearly every use
     * checks it for null first because the bind is asynchronous.
     */
    private AudioService audioService;
    /**
     * Filled by cacheConnection; when null, the cache actions in onContextItemSelected fall back
     * to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list shown by the adapter. Once the service holds the same playlist, onServiceConnected
     * may replace this with the service's own object so both share one current index.
     */
    private Playlist playlist;
    private Toast toast;
    /**
     * Refresh menu item; null until onCreateOptionsMenu runs or when the refresh action has been
     * removed. showRefreshProgress and hideRefreshProgress act on it only when it is set.
     */
    private MenuItem refreshItem;
    private AudioCacheListener pendingTask;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Request code (1 ringtone, 2 notification, 3 alarm) waiting across a permission dialog or the
     * write-settings screen; -1 means nothing pending. Cleared after every outcome.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index that goes with pendingRequestCode, used by onRequestPermissionsResult and
     * onActivityResult to finish the request; -1 means none.
     */
    private int pendingIndex = -1;
    /**
     * Both start at the same value; applyToolbarTheme replaces them with colours from the toolbar
     * theme. onColor tints active controls and offColor inactive indicators.
     */
    private int onColor = -536870913, offColor = -536870913;
    private CacheSyncTask cacheTask;
    View trackInfoView;
    /**
     * True while the track-info dialog (id 2) is meant to be open; cleared by its OK and cancel
     * listeners and saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll of the info dialog, captured in onSaveInstanceState and reapplied by
     * onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the info dialog's contents, so onPrepareDialog can refill the
     * rows after recreation. Each is saved under its own key in onSaveInstanceState.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while the progress dialog (id 3) is open. A non-null value
     * in saved state makes onCreate treat the info dialog as showing.
     */
    AudioItem pendingItem;
    /**
     * Running metadata task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * URL of the last stream whose status fetch failed with code -1 or -3; onPrepareDialog then
     * skips querying that stream again. volatile makes a write on any thread visible to reads on
     * others.
     */
    volatile String lastBadHtml;
    /**
     * Created while the activity is constructed on the main thread, so every Runnable posted to it
     * runs on the main thread.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It takes
     * priority over autoPlayPending and is cleared once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Each tick toggles the current-time view so the time flashes while playback is paused. It is
     * started on the Paused state and stopped by stopTitleBlink, which also leaves the view
     * visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // The view is found lazily, so a tick before the first time update does nothing.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Connection for AudioService: on connect it syncs playlists in both directions, handles
     * pending auto-play and redraws the shuffle and repeat indicators.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the service instance out of the binder's reference; the code after this checks
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // The UI is refreshed before any auto-play, so the seek bar and buttons show the
            // service's current state first.
            refreshPlayerUi();
            // The service may already be paused on this playlist from an earlier session, so the
            // flashing time resumes right away.
            if (audioService != null && isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                // A non-empty service playlist that isSamePlaylist as ours replaces ours, so the
                // adapter and service share one object and one current index. An empty or missing
                // service playlist is given ours instead.
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // startIndex 0 and autoStart false are set whenever the service receives
                        // or keeps a playlist here, so handing over a list does not by itself
                        // start playback.
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setAutoStart(false);
                }
                // An explicit track from the intent takes priority over generic auto-play. Both
                // are cleared so playback starts only once. Without a playlist yet, refreshList
                // does the auto-play after loading. Either plays only if the service is stopped, or
                // paused on another playlist.
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                boolean mayPlay = audioService.isStopped() || audioService.isPaused() && !samePlaylist;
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
            // Indicators are drawn from the stored preferences, not from the service, matching
            // what setShuffleMode and setRepeatMode write.
            Audio220211.this.updateShuffleIcon(getShuffleMode());
            Audio220211.this.updateRepeatIcon(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * Connection for AudioCacheService: on connect it sets the service's current file and preloads
     * this screen's cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.preloadCache("Audio220211_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // A lost cache connection also drops any pending cache listener.
            pendingTask = null;
        }
    };
    /**
     * -1 from getCurrentPosition means no position, which is shown as 0:00. The runnable stops
     * rescheduling as soon as the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // getCurrentPosition returns -1 when there is no position; both branches
                    // update the bar and the time text.
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        // setProgress with -1 is clamped by ProgressBar to its minimum of 0, so
                        // the bar rests at the start.
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    // Rescheduled every 1000 ms only while playing, so after a pause or stop the
                    // loop ends until refreshPlayerUi starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Returns "audio_event"; "Audio".toLowerCase() yields "audio" and the suffix is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type constant to its display string for messages. Only TYPE_RINGTONE,
     * TYPE_NOTIFICATION and TYPE_ALARM are accepted; setRingtone only passes these.
     */
    private String getRingtoneTypeName(final int type) {
        final int res;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                res = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                res = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                res = R.string.alarm_sound;
                break;
            }
            default: {
                // Any other type is a programming error and throws rather than returning an empty
                // label.
                throw new IllegalArgumentException("Invalid type: " + type);
            }
        }
        return getString(res);
    }

    /**
     * statusText is updated before the view check so the text survives even when the title view is
     * not yet inflated.
     */
    private void setTitleText(final String text) {
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Builds the "listening to" text for sharing. A titled item gives "title (artist, album,
     * year)" with missing parts and their commas dropped, plus the URI when it is shareable. An
     * untitled item gives just its URI. Example: title "Song", no artist, album "LP", year "1999"
     * gives "Song (LP, 1999)". A null item, or one with neither title nor URI, yields
     * R.string.listening_to with an empty argument, which the share handler compares against.
     */
    private String describeItem(AudioItem item) {
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The title is always present on this branch; the parentheses are added only when
                // at least one of artist, album or year is non-empty.
                description = title;
                if (hasArtist || hasAlbum || hasYear) {
                    description += " (";
                    if (hasArtist) {
                        description += artist;
                        if (hasAlbum) {
                            description += ", " + album;
                            if (hasYear) {
                                description += ", " + year;
                            }
                        } else if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasAlbum) {
                        description += album;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasYear) {
                        description += year;
                    }
                    description += ")";
                }
                // The URI follows the parenthesised part after one space, only when
                // hasShareableUri is true.
                if (item.hasShareableUri()) {
                    description += description.length() > 0 ? " " : "";
                    description += item.uri;
                }
            } else {
                // Without a title the URI stands alone, and nothing checks hasShareableUri on this
                // branch.
                title = item.uri;
                if (title != null && title.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // The description goes in as the format argument of R.string.listening_to, so even an
        // empty description yields the string's fixed text.
        return getString(R.string.listening_to, description);
    }

    /**
     * Reports whether the app may write system settings, which setting a ringtone needs.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Before API 23 this permission is granted at install, so true is kept; from 23 on the
        // user must grant it in system settings.
        if (Build.VERSION.SDK_INT >= 23) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Second step of a ringtone request, after write-settings. It records the request so the
     * permission result can finish it. If storage is already granted, it sets the ringtone at once
     * and clears the pending values. Otherwise it asks for the permission, with a rationale dialog
     * first when the platform suggests one; the answer arrives in onRequestPermissionsResult under
     * the same request code.
     */
    private void checkStoragePermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog's OK button requests the permission; its cancel button, any
            // other button and dismissal all clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] requestPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                // pendingRequestCode is read when the button is pressed; it holds
                                // the same value as requestCode unless another request replaced it
                                // while the dialog was open.
                                ActivityCompat.requestPermissions(Audio220211.this, requestPermissions, pendingRequestCode);
                                break;
                            }
                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                            default: {
                                pendingRequestCode = -1;
                                pendingIndex = -1;
                                break;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                    }
                });
            } else {
                // No rationale needed: request directly with the caller's code, 1, 2 or 3.
                String[] requestPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, requestPermissions, requestCode);
            }
        } else {
            // Codes map to types: 1 ringtone, 2 notification sound, 3 alarm sound. Any other code
            // does nothing but still clears the pending values.
            switch (requestCode) {
                case 1: {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRequestCode = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService for the given RingtoneManager type after
     * several checks. External storage must be mounted, a playlist and valid index must exist, the
     * item must not be a live stream, and the plain ringtone type also needs a phone radio. Every
     * failed check shows a long toast instead.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        // Only the MEDIA_MOUNTED state passes; read-only or missing storage gets the no-storage
        // message naming the type.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            Playlist currentPlaylist = playlist;
            if (currentPlaylist != null) {
                // isValidIndex guards against the -1 that pendingIndex holds when no request is
                // pending.
                AudioItem item = currentPlaylist.isValidIndex(index) ? currentPlaylist.getItem(index) : null;
                if (item != null) {
                    // Live streams have no finite file to copy, so they are refused with a message
                    // naming the requested type.
                    if (item.source.isLiveStream()) {
                        String typeName = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed on any device; only
                        // TYPE_RINGTONE needs hasPhoneRadio to be true.
                        if (hasPhoneRadio() || type != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            // The item, the playlist's folder and the type are passed as extras;
                            // the folder is read again from the playlist field, which is the same
                            // object as currentPlaylist here.
                            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, typeName, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the playlist manager service to load this screen's JSON playlist file. ttl travels as
     * the maximum age in milliseconds. The answer comes back as PLAYLIST_LOADED, handled in
     * PlaylistManagerReceiver, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long ttl) {
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.action.LOAD", null, this, Audio220211_PlaylistManager.class);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220211_playlist.json");
        // Callers pass 0 or DateUtils.DAY_IN_MILLIS, which is 86,400,000 ms.
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", ttl);
        startService(intent);
    }

    /**
     * Fills the info dialog fields for a live stream. With stream data, the title gains the
     * current song title after a blank line, and the server text lists status, current and unique
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * blanked, because stream data has none, and the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, TrackInfo info) {
        String shoutcastText;
        // The second test compares references, so only the object TrackInfo.empty() returns counts
        // as empty here.
        if (info != null && info != TrackInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio One" and song "Tune" give "Radio One", two line
            // separators, then "Tune". An empty song title leaves the item title alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Status text depends only on whether info.status is non-zero; the counters are boxed
            // because getString takes format arguments as objects.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(separator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Blanking these hides the artist, album and year rows in onPrepareDialog, whose rows show
        // only for non-empty text.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Shows the info dialog for a stream once its status data is in. The task and pending item are
     * cleared at once, and the dialog work is posted to the main-thread handler so it runs outside
     * the caller.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            // Runs whatever thread the listener called from, because the handler belongs to the
            // main thread.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so a later request
                    // recreates it; then the info dialog is shown with scroll reset to the top.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the track resource arrays and save it
     * to the JSON file when done. A descriptor playlist with this screen's storage key, current
     * modes and owner class is handed over through the manager's static setter before the service
     * starts. The refresh spinner shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast
     * hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio220211_PlaylistManager.class);
        // The storage key matches the one onCreate uses for the non-expandable case, so both paths
        // describe the same list.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio220211/playlist_693459_417767_220211";
        builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The descriptor must be set before startService, since the manager reads it from static
        // state rather than from the intent.
        Audio220211_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220211_track_files);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220211_track_titles);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220211_track_descriptions);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220211_track_types);
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220211_playlist.json");
        // The manager saves after expanding, so the PLAYLIST_EXPANDED handler does not call
        // savePlaylist itself.
        intent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // If the menu is not built yet this only sets refreshInProgress, and onCreateOptionsMenu
        // starts the spinner later.
        showRefreshProgress();
    }

    /**
     * Shows the current playlist in the list and restores its scroll position, then performs any
     * pending auto-play. The first call creates the adapter; later calls swap its playlist. The
     * auto-play rules match onServiceConnected, so whichever runs second finds nothing pending.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter receives this activity three times, as context, item-click listener and
        // context-menu listener.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio220211));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences state = getPreferences(Context.MODE_PRIVATE);
        if (state != null) {
            // "listIndex" is written by savePlaybackState as the first fully visible row; absent
            // means top.
            int listIndex = state.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without both a playlist and a connected service, auto-play waits, and onServiceConnected
        // takes it over.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Nothing pending: return early, leaving autoPlayPending untouched.
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so an explicit track also cancels the generic track-0
            // request.
            autoPlayPending = false;
        }
    }

    /**
     * Shared preference file for the shuffle and repeat keys. It is separate from getPreferences,
     * which is private to this activity and holds list position and player state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Starts playback of one track through the service. The playlist's current index is set first,
     * then the playlist goes to the service, and a play intent carries the index. Without a
     * service or an adapter item, only the index change takes effect.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            // Set before the service is handed the list, so the list it receives already points at
            // the chosen track.
            playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item comes from the adapter, so an index outside the adapter's list gives no item
        // and no playback.
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);
            startService(intent);
            // Forgets the title view so the next setTitleText finds it afresh.
            titleView = null;
            // When not yet bound, binding with the same intent lets onServiceConnected refresh the
            // UI; otherwise the refresh happens now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    /**
     * True for a non-null URL that differs from the last stream URL whose status fetch failed.
     * onPrepareDialog uses it to skip querying a stream that just failed.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Saves the list scroll position and, when there is a playlist, its playback state name and
     * current index, to this activity's private preferences.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            // NO_POSITION, when no row is fully visible, is stored as 0 so refreshList scrolls to
            // the top.
            int completelyVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (completelyVisibleItem == RecyclerView.NO_POSITION) {
                completelyVisibleItem = 0;
            }
            SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
            if (pref != null) {
                SharedPreferences.Editor state = pref.edit();
                if (state != null) {
                    state.putInt("listIndex", completelyVisibleItem);
                    if (playlist != null) {
                        state.putString("playerState", playlist.playbackState.name());
                        state.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously; onPause calls this, so the values are on disk
                    // before the activity can be killed.
                    state.commit();
                }
            }
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist, to the service's playlist when present,
     * to the indicator and to preferences. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Only SHUFFLE reorders; switching back to SEQUENTIAL just sets the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        AudioService service = audioService;
        Playlist servicePlaylist = service != null ? service.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled again only when its order differs from ours. When both
            // fields hold one shared object, ours was just shuffled, hasSameOrder holds and it is
            // not shuffled twice.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor state = pref.edit();
            if (state != null) {
                // Stored by enum name under "PLAYLIST_MODE", which getShuffleMode parses back with
                // valueOf.
                state.putString("PLAYLIST_MODE", mode.name());
                state.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws the shuffle indicator: SHUFFLE tints the current icon with onColor; SEQUENTIAL and
     * any other mode reset the icon and use offColor.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton indicator = findViewById(R.id.indicator_shuffle);
        if (indicator != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                // The drawable is left unchanged, so only the tint marks shuffle as on.
                case SHUFFLE: {
                    indicator.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicator.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
            }
        }
    }

    /**
     * Applies a repeat mode to the service through its setter and to the playlist's field, then to
     * the indicator and preferences under "REPEAT_MODE"; a non-empty message is shown as a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        AudioService audioService = this.audioService;
        if (audioService != null) {
            // Any mode set here while the service is unbound is not sent to the service;
            // onServiceConnected only redraws the indicators.
            audioService.setRepeatMode(mode);
        }
        Playlist currentPlaylist = playlist;
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences pref = getPrefs();
        if (pref != null) {
            SharedPreferences.Editor state = pref.edit();
            if (state != null) {
                state.putString("REPEAT_MODE", mode.name());
                state.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Redraws the repeat indicator: ONE_TRACK gets the repeat-one icon, all other modes the plain
     * repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView indicator = findViewById(R.id.indicator_repeat);
        if (indicator != null) {
            int colorResult = 0;
            switch (mode) {
                case OFF: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorResult = offColor;
                    break;
                }
                case ONE_TRACK: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    colorResult = onColor;
                    break;
                }
                case ALL_TRACKS: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorResult = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
                    indicator.setColorFilter(colorResult);
                    colorResult = onColor;
                    break;
                }
                default: {
                    indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    colorResult = offColor;
                }
            }
            // One SRC_IN filter is applied after the switch: onColor for ONE_TRACK and ALL_TRACKS,
            // offColor for OFF and any other mode.
            indicator.setColorFilter(colorResult, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Returns the repeat mode stored under "REPEAT_MODE", defaulting to OFF when the key is
     * absent.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences pref = getPrefs();
        Playlist.RepeatMode result = null;
        if (pref != null) {
            // valueOf throws IllegalArgumentException if the stored string names no RepeatMode
            // constant, so only names written by setRepeatMode should be stored.
            result = Playlist.RepeatMode.valueOf(pref.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Returns the shuffle mode stored under "PLAYLIST_MODE", defaulting to SEQUENTIAL when the key
     * is absent. As in getRepeatMode, a stored string naming no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences pref = getPrefs();
        Playlist.ShuffleMode result = null;
        if (pref != null) {
            result = Playlist.ShuffleMode.valueOf(pref.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (result == null) {
            if (playlist != null) {
                result = playlist.shuffleMode;
            } else if (audioService != null) {
                result = audioService.getShuffleMode();
            } else {
                result = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return result;
    }

    /**
     * Sets the total-time text, finding the view on first use; does nothing while the view does
     * not exist.
     */
    private void setTotalTimeText(final String text) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(final String text) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * True when the service holds a playlist that isSamePlaylist as ours. It says nothing about
     * whether playback is running, only whose list the service owns.
     */
    private boolean isPlayingCurrent() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Shows exactly one of play and pause: pause only when visible is true and the service holds
     * this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean visible) {
        // The isPlayingCurrent test stops another screen's playback from showing a pause button
        // here.
        boolean needVisible = visible && isPlayingCurrent();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (needVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (needVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Decides whether the device can take a phone ringtone. Only PHONE_TYPE_NONE gives false; GSM,
     * CDMA, SIP, unlisted types and a missing TelephonyManager all give true.
     */
    private boolean hasPhoneRadio() {
        boolean result = true;
        TelephonyManager phone = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phone != null) {
            switch (phone.getPhoneType()) {
                case TelephonyManager.PHONE_TYPE_GSM:
                case TelephonyManager.PHONE_TYPE_CDMA:
                case TelephonyManager.PHONE_TYPE_SIP: {
                    break;
                }
                case TelephonyManager.PHONE_TYPE_NONE: {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    // Without a refresh menu item yet, remember to show progress once the menu is created.
    private void showRefreshProgress() {
        // Cleared first and set again only when the item is missing, so the flag means a spinner
        // is still owed.
        refreshInProgress = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Collapses the refresh action view when present and always clears the flag, so a menu built
     * later does not start a spinner.
     */
    private void hideRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        refreshInProgress = false;
    }

    /**
     * seekBar is looked up on every call because onStop clears it. Seeking is enabled only while
     * the service plays this playlist. The bar's max is the duration, in the same units as
     * getCurrentPosition.
     */
    private void refreshPlayerUi() {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean canSeek = (audioService != null) && isPlayingCurrent();
            if (canSeek) {
                seekBar.setEnabled(true);
                if (audioService.hasCurrentTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service's now-playing text replaces the title only when no title view is
                    // known, no status is stored or the status is "no track", keeping newer text
                    // from broadcasts.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTitleText(audioService.getNowPlayingText());
                    }
                    int pos = audioService.getCurrentPosition();
                    String posText;
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        posText = TimeFormatter.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        posText = "0:00";
                    }
                    setCurrentTimeText(posText);
                    // A duration of -1 is shown as 0:00, as a position of -1 is just above.
                    int dur = audioService.getDuration();
                    String durText;
                    if (dur != -1) {
                        durText = TimeFormatter.format(dur);
                    } else {
                        durText = "0:00";
                    }
                    setTotalTimeText(durText);
                    // Starts the once-a-second progress loop; it ends by itself when playback
                    // stops.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on every refresh; it captures nothing from this call,
                // so replacing it changes nothing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
                        if (fromUser && audioService != null) {
                            // A drag seeks the service only when it still plays this playlist;
                            // otherwise only the time text follows the thumb.
                            if (isPlayingCurrent()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                // Service missing or on another playlist: seeking is disabled and every control
                // returns to the idle look, with title "no track".
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopTitleBlink();
                // Redraws the list so rows lose any playing marker from the previous state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to write the current playlist to this screen's JSON file; the
     * manager answers with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.action.SAVE", null, this, Audio220211_PlaylistManager.class);
        i.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220211_playlist.json");
        // Set through the static setter before the service starts, because the intent carries only
        // the file name.
        Audio220211_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }

    // Keeps the current track position when the service already plays a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetShared();
                // newPlaylist is the same object as the playlist field when
                // PlaylistManagerReceiver calls this, so this asks whether the service's list
                // already matches the new one; a match needs no index mapping.
                if (!servicePlaylist.matches(playlist)) {
                    // A service list that is not this playlist at all is left alone: the method
                    // returns without handing over the new list.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item being
                    // played; otherwise the item is found in the new list first by identity, then
                    // by URI. Example: the playing item sat at index 3 and is now at index 5, so
                    // the new list's index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state, so the adapter draws the
                // right marker for the current row.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }

    /**
     * Stops the time flashing and leaves the time view visible; does nothing until the view has
     * been found.
     */
    private void stopTitleBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * One Toast is reused, so rapid toggles replace the shown text instead of queueing many
     * toasts.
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
     * First step of a ringtone request when the app may not write system settings. It records the
     * request and asks the user to confirm. OK opens the system write-settings screen for this
     * package with request code 50, which onActivityResult handles; any other answer or a cancel
     * clears the pending request.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index) {
        pendingRequestCode = requestCode;
        pendingIndex = index;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent writeSettingsIntent = new Intent (Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        writeSettingsIntent.setData(Uri.parse("package:com.brametix.mastermuraibatuaudiotrack"));
                        startActivityForResult(writeSettingsIntent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                    }
                    default: {
                        pendingRequestCode = -1;
                        pendingIndex = -1;
                        break;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        });
    }

    /**
     * Shows an OK/Cancel confirmation. The same click listener serves both buttons and tells them
     * apart by the which argument; cancelListener covers back presses and touches outside the
     * dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        final android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage((CharSequence) message).setPositiveButton(android.R.string.ok, okListener).setNegativeButton(android.R.string.cancel, okListener);
        builder.setOnCancelListener(cancelListener);
        final android.support.v7.app.AlertDialog dlg = builder.create();
        dlg.show();
    }

    /**
     * Derives onColor and offColor and tints the control bar with them. -1 means no swatch:
     * onColor then comes from the toolbar theme's text colour. offColor is the theme's secondary
     * text colour for onColor, or equals onColor when the theme attribute is missing.
     */
    private void applyToolbarTheme(int swatchColor) {
        if (swatchColor == -1) {
            int themeRes = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                onColor = swatchColor;
            }
        } else {
            onColor = swatchColor;
        }
        offColor = onColor;
        // Shuffle and repeat get offColor below; updateShuffleIcon and updateRepeatIcon later
        // recolour them by mode.
        int resId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            offColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), onColor);
        }
        ImageView controlBar = findViewById(R.id.play);
        if (controlBar != null) {
            controlBar.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        controlBar = findViewById(R.id.pause);
        if (controlBar != null) {
            controlBar.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(onColor);
        }
        text = findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(onColor);
        }
        controlBar = findViewById(R.id.prev);
        if (controlBar != null) {
            controlBar.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        controlBar = findViewById(R.id.next);
        if (controlBar != null) {
            controlBar.setColorFilter(onColor, PorterDuff.Mode.SRC_IN);
        }
        controlBar = findViewById(R.id.indicator_shuffle);
        if (controlBar != null) {
            controlBar.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        controlBar = findViewById(R.id.indicator_repeat);
        if (controlBar != null) {
            controlBar.setColorFilter(offColor, PorterDuff.Mode.SRC_IN);
        }
        text = findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(onColor);
        }
    }

    /**
     * Receives the audio service's local broadcasts and updates the player UI. Every broadcast is
     * ignored unless the service holds this playlist, so another screen's playback never changes
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrent()) {
                return;
            }
            if ("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.STATE");
                intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing: shows the service's now-playing text and the pause button, stops
                    // flashing and resets the bar and time to the start.
                    case Preparing: {
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Playing: refreshPlayerUi sets the bar's maximum to the duration and starts
                    // the progress loop.
                    case Playing: {
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopTitleBlink();
                        break;
                    }
                    // Paused: the play button returns and the current time starts to flash.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Stopped: seekBar may have been cleared by onStop, so it is found again
                    // before resetting.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTitleBlink();
                        // A real track title is blanked on stop; "no track" stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;
                    }
                }
                // Every state change redraws the list so the row markers follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts are applied only once refreshPlayerUi has found the bar; the
                // extra defaults to 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes "no track". While the service is stopped and
                // the title shows something other than "no track", a non-empty text is blanked
                // instead.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTitleText(text);
            } else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR".equals(action)) {
                // A missing message leaves the current title in place.
                String message = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
     * Receives the playlist manager's broadcasts: a loaded or expanded list replaces the current
     * one, a failed load starts an expansion, and expansion errors hide the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one. A service holding no playlist counts as connected.
                boolean connectedToThis = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    connectedToThis = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                // Modes are read from preferences before replacing the list and written over
                // whatever the loaded list carries, so the user's choice wins over the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Audio220211_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The merged list, with the preference modes, is saved back to the JSON file.
                    savePlaylist();
                    if (connectedToThis) {
                        // connectedToThis can only be true when audioService was non-null above,
                        // so this call has a service.
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                    refreshPlayerUi();
                    if (audioService != null) {
                        if (isPlayingCurrent() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: build the list from resources instead.
                expandPlaylist();
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same merge as the loaded case, but without savePlaylist, since the manager was
                // told to save after expanding.
                boolean connectedToThis = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    connectedToThis = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist freshPlaylist = Audio220211_PlaylistManager.getCurrentPlaylist();
                if (freshPlaylist != null) {
                    playlist = freshPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (connectedToThis) {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }
                // The spinner is hidden even when no expanded list could be read.
                hideRefreshProgress();
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // Only ERROR_EXPANDING affects the UI, by hiding the spinner; loading and
                    // saving errors change nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            hideRefreshProgress();
                            break;
                        }
                        case ERROR_LOADING: {
                            break;
                        }
                        case ERROR_SAVING: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache service's records for each playlist item with the
     * files on disk and with the service's playback. It returns whether any record changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio220211 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean doRefresh = false;
            // Nothing is done without both a playlist and a connected cache service; the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean syncDownloads = CachePreferences.isCacheEnabled();
                boolean allowQueuing = CachePreferences.isQueueEnabled();
                if (activity.audioService != null) {
                    boolean playingSame = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (playingSame) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        // With the service on another playlist, playingSame is false, so this
                        // placeholder only feeds an isCurrentItem that the tests below never
                        // depend on.
                        currentItem = AudioItem.empty();
                    }
                    int count = activity.playlist.size();
                    int i = 0;
                    // isCancelled is checked per item, so the cancel issued in onStop ends the
                    // pass early.
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    // When caching is disabled, exists is false, so every item
                                    // marked downloaded loses that mark.
                                    boolean exists = syncDownloads && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = syncDownloads && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    doRefresh = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items start downloading only with queueing enabled, and
                                // only for downloadable items that are not live streams.
                                if (allowQueuing && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.source.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on anything other than the
                                    // service's current item of this playlist is stale and becomes
                                    // STOPPED.
                                    if (!playingSame || !isCurrentItem) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        doRefresh = true;
                                    }
                                }
                            }
                            // The current item's mark then follows the service: STREAMING or
                            // PLAYING while playing, PAUSED while paused, unchanged when stopped.
                            if (playingSame) {
                                if (isCurrentItem) {
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                        } else {
                                            activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                        }
                                        doRefresh = true;
                                    } else if (activity.audioService.isPaused()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                        doRefresh = true;
                                    }
                                }
                            }
                        }
                        i++;
                    }
                } else {
                    // Without an audio service only the file reconciliation runs; playback marks
                    // are left as they are.
                    int count = activity.playlist.size();
                    int i = 0;
                    while (i < count && !isCancelled()) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.downloaded) {
                                    boolean exists = syncDownloads && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (!exists) {
                                        activity.audioCacheService.setDownloaded(uri, false);
                                        doRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = syncDownloads && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                        && new File(activity.audioCacheService.getCachePath(cacheItem.fileName)).exists();
                                    if (exists) {
                                        activity.audioCacheService.setDownloaded(uri, true);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    doRefresh = true;
                                }
                            }
                        }
                        i++;
                    }
                }
            }
            return new Boolean(doRefresh);
        }

        @Override
        protected final void onPostExecute(Object result) {
            boolean doRefresh = ((Boolean) result).booleanValue();
            // No redraw after a cancel or when nothing changed.
            if (!isCancelled() && doRefresh && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The base activity is told not to apply its own window colour handling for this screen.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Title reported to analytics: the activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        String title = this.getString(R.string.Audio220211_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Whether the parent screen can be reached is decided by the shared helper, with the
     * "material" theme name as its argument.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The base class calls this to set the layout; all later lookups rely on views in audio_main.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * swatchColor -1 means no swatch, so the control bar keeps its background. The colour id, not
     * the swatch, goes to applyToolbarTheme, where -1 makes it derive colours from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int colorId) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controlLayout = ((LinearLayout) findViewById(R.id.music_controls));
            if (controlLayout != null) {
                controlLayout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(colorId);
    }

    /**
     * Inflates the control bar, wires the controls and the list, restores saved state, records
     * auto-play requests and obtains the playlist. That happens either at once from resources or
     * through the playlist manager, whose answers arrive after onStart registers the receiver.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio220211_activity_title);
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated view keeps the ids from music_controls, so later
            // findViewById calls for play, pause and the others work.
            stub.setInflatedId(View.NO_ID);
            View inflateControls = stub.inflate();
            if (inflateControls == null) {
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
        ImageButton shuffleImage = findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setOnClickListener(this);
        }
        ImageButton repeatImage = findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setOnClickListener(this);
        }
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (fallbackColor == -1) {
            fallbackColor = AppInfo.getDefaultTextId(this);
        }
        boolean showingInfo = false;
        // Keys match onSaveInstanceState, including "LastBad7Html" exactly as written there.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending fetch counts as an open info dialog, so the playlist below is loaded
            // with a maximum age of 0.
            if (pendingItem != null) {
                showingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is shown at once, before the service reconnects.
            if (statusText != null) {
                setTitleText(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // A recreated activity or a launch from a notification never auto-plays track 0; an
        // explicit AutoPlayTrack still applies.
        autoPlayPending = (savedInstanceState == null && !fromNotification);
        // While the manager is still loading or expanding, no second request is started; its
        // broadcast will deliver the list.
        boolean loading = Audio220211_PlaylistManager.isLoadingOrExpanding(this);
        if (!loading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio220211_track_types, R.array.Audio220211_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: info dialog open gives ttl 0; otherwise ttl is 86,400,000 ms.
                long ttl = (showingTrackInfo || showingInfo) ? 0 : DateUtils.DAY_IN_MILLIS;
                loadPlaylist(ttl);
            } else {
                // Non-expandable arrays are built into a playlist right here, with the same
                // storage key that expandPlaylist uses. refreshList shows it at once and leaves
                // auto-play to onServiceConnected while the service is unbound.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.storageKey = "Audio220211/playlist_693459_417767_220211";
                builder = builder.loadFromResources(this, R.array.Audio220211_track_files, R.array.Audio220211_track_titles,
                    R.array.Audio220211_track_descriptions, R.array.Audio220211_track_types);
                builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            if (savedInstanceState == null) {
                // Only a fresh launch recomputes the flags; a recreated activity already restored
                // them from the bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio220211_track_types, R.array.Audio220211_track_files);
            }
            // An expansion already under way shows the spinner, or marks it owed until the menu
            // exists.
            if (Audio220211_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Volume keys adjust the music stream on this screen, even when nothing is playing.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 derives the colours from the toolbar theme; onToolbarSwatchReady may apply them again
        // later.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any metadata fetch, drops the service reference and stops the flashing. Unbinding
     * and receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinkTimer != null) {
            blinkTimer.stop();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves the info dialog state, the spinner flags and the status text for onCreate to restore.
     * The scroll offset is read from the live dialog only while it is showing; otherwise the last
     * stored value is written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Builds the options menu: share is shown as an always-visible action or removed, and refresh
     * is kept only when the playlist is expandable. An owed spinner is started now that the
     * refresh item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks the shuffle and repeat submenu entries that match the stored modes: SEQUENTIAL checks
     * "off", any other shuffle mode "on", and each repeat mode its own entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int modeId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem subItem = submenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu submenu = submenuItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int modeId = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF: {
                        modeId = R.id.repeat_mode_off;
                        break;
                    }
                    case ONE_TRACK: {
                        modeId = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        modeId = R.id.repeat_mode_all;
                        break;
                    }
                }
                MenuItem subItem = submenu.findItem(modeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the options menu. Items marked processed return true; the rest go to the base class.
     * The shuffle entries change the mode but leave processed false, so the item is also offered
     * to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        boolean processed = false;
        switch (id) {
            case R.id.goto_current_track: {
                processed = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
            case R.id.refresh: {
                processed = true;
                // The list position is saved first, so refreshList scrolls back to it once the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Share text prefers the service's now-playing text plus a shareable URI, then a
            // description of this playlist's current item, then the app name.
            case R.id.share: {
                processed = true;
                String message = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String title = audioService.getNowPlayingText();
                    // "No track" is not worth sharing, so it leaves the message empty.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.hasShareableUri()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(share);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            // Repeat entries act only when a playlist exists; without one they are not marked
            // processed.
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    processed = true;
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                }
                break;
            }
            // Stop is sent to whatever the service plays, without checking that it is this
            // playlist.
            case R.id.stop: {
                processed = true;
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio220211.this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }
        }
        if (!processed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * Saves list position, playback state and current index whenever the screen leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        retained = false;
    }

    /**
     * Routes context menu actions. The item id carries the track index and the group id carries
     * the action. onCreateItemContextMenu adds groups 6 (info) and 1 to 4 (ringtone, notification,
     * alarm, share); groups 11 to 19 act on downloads and playback.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no track index and goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
            // Group 6 stores the item and opens the progress dialog, whose onPrepareDialog starts
            // the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem cItem = playlist.getItem(index);
                    if (cItem != null) {
                        cItem.source.isLiveStream();
                        pendingItem = cItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Groups 1 to 3 need write-settings first, then storage permission; the group number
            // doubles as the request code.
            case 1: {
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            }
            case 2: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            }
            case 3: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            }
            case 4: {
                if (shareMenuEnabled) {
                    Intent share = null;
                    if (playlist != null) {
                        AudioItem aItem = playlist.getItem(index);
                        if (aItem != null) {
                            String message = describeItem(aItem);
                            // describeItem produced only the bare "listening to" text, so the app
                            // name is shared instead.
                            if (message.equals(getString(R.string.listening_to, ""))) {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                            }
                            share = new Intent(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (share != null) {
                        startActivity(share);
                    }
                }
                break;
            }
            // Download-and-play hands the cache service a PendingIntent that starts playback once
            // the file is ready. Each PendingIntent gets its own request code from
            // IdGenerator.nextId(). Intents that differ only in extras would otherwise match and
            // reuse one PendingIntent.
            case 11: {
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(index);
                    if (aItem != null && aItem.isDownloadable() && !aItem.source.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = aItem.title;
                        // The play intent targets AudioService directly and carries the index,
                        // player type 0 and the playlist id and manager prefix.
                        Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_ID", currentPlaylist.playlistId);
                        }
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_MANAGER_PREFIX", Audio220211_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TITLE", title);
                        }
                        // The playlist load intent is wrapped in its own PendingIntent with
                        // another fresh request code and travels inside the play intent.
                        Intent loadIntent = Audio220211_PlaylistManager.createLoadIntent(this, "Audio220211_playlist.json");
                        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        // Without a PendingIntent nothing could start playback later, so the
                        // download is not begun.
                        if (playPendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // A bound cache service is called directly; otherwise AudioCacheService is
                        // started with AUTOPLAY true and the play PendingIntent as extras.
                        if (audioCacheService != null) {
                            audioCacheService.download(aItem.uri, false, true, playPendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", aItem.uri);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT", playPendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12: {
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(index);
                    if (aItem != null && aItem.isDownloadable() && !aItem.source.isLiveStream()) {
                        // Group 12 downloads without playing: a direct call when bound, else an
                        // intent with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(aItem.uri);
                        } else {
                            Intent downloadIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", aItem.uri);
                            downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }
            case 13: {
                if (playlist != null) {
                    // Cancelling needs a bound cache service; without one nothing happens.
                    if (audioCacheService != null) {
                        AudioItem aItem = playlist.getItem(index);
                        if (aItem != null) {
                            audioCacheService.cancelDownload(aItem.uri);
                        }
                    }
                }
                break;
            }
            // Groups 14 and 15 both simply play the chosen track.
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16: {
                // Pause (16) and stop (17) act only when the index is the current track of this
                // playlist inside the service.
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio220211.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio220211.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    // Group 18 restarts a track. The service's current track is sought to 0 and
                    // its stored cache progress reset; any other track only has its stored
                    // progress reset, which needs the cache service.
                    boolean changedProgress = false;
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.startIndex = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUriAt(index), 0);
                        }
                        changedProgress = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUriAt(index), 0);
                        changedProgress = true;
                    }
                    if (changedProgress) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            case 19: {
                if (playlist != null) {
                    AudioItem aItem = playlist.getItem(index);
                    if (aItem != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes directly; otherwise the delete goes as
                            // an intent.
                            audioCacheService.deleteCache(aItem.uri);
                        } else {
                            Intent deleteAudioIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteAudioIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", aItem.uri);
                            startService(deleteAudioIntent);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        // Every handled group consumes the event.
        return true;
    }

    /**
     * Creates the two dialogs. Id 3 is an indeterminate progress dialog whose cancel stops the
     * running fetch. Id 2 is the info dialog; its inflated view is kept in trackInfoView for
     * onPrepareDialog and onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 3: {
                final ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        // The cancel cleanup runs only while a task exists; a finished fetch has
                        // already cleared it.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder ad = new android.support.v7.app.AlertDialog.Builder(this);
                ad.setTitle(R.string.track_info_dialog_title);
                ad.setView(trackInfoView);
                ad.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialog, final int id) {
                        // Both OK and cancel clear showingTrackInfo, so a later recreation does
                        // not reopen the dialog.
                        showingTrackInfo = false;
                    }
                });
                ad.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                return ad.create();
            }
            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    /**
     * Id 3 picks and starts a fetch for pendingItem: a status query for live streams, a tag read
     * from an asset file descriptor for assets, or an HTTP tag read otherwise. Id 2 fills the info
     * rows from the trackInfo fields.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                final AudioItem requestedItem = pendingItem;
                if (requestedItem != null) {
                    if (requestedItem.source.isLiveStream()) {
                        // Live streams are queried for their server status unless they last returned a bad page.
                        if (isNewBadHtml(requestedItem.uri)) {
                            pendingItem = requestedItem;
                            MetadataFetchTask metadataTask = new MetadataFetchTask(new StreamInfoListener(this, requestedItem));
                            infoTask = metadataTask;
                            metadataTask.execute(new String[]{requestedItem.uri});
                            break;
                        }
                        // A stream whose last query failed is shown at once with empty data;
                        // showTrackInfo posts the work, so the progress dialog is removed after
                        // this prepare call returns.
                        showTrackInfo(requestedItem, TrackInfo.empty());
                        break;
                    }
                    pendingItem = requestedItem;
                    // One tags callback serves both the asset and the HTTP task.
                    MetadataCallback fdListener = new TagsCallback(this, requestedItem);
                    if (requestedItem.isAsset()) {
                        AssetMetadataTask fdTask = new AssetMetadataTask(fdListener);
                        infoTask = fdTask;
                        try {
                            String path = requestedItem.uri;
                            // Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; a null
                            // or empty folder opens the uri as is.
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + requestedItem.uri;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            fdTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            // An unopenable asset still gets an info dialog, with title and
                            // description only, posted so the progress dialog is removed outside
                            // this call.
                            e.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new TitleOnlyRunnable(this, requestedItem));
                            }
                        }
                        break;
                    }
                    HttpMetadataTask urlTask = new HttpMetadataTask(fdListener);
                    infoTask = urlTask;
                    urlTask.execute(new String[] { requestedItem.uri });
                } else {
                    // With nothing to fetch, the progress dialog is removed through a post,
                    // outside the prepare call, and a toast says so.
                    if (handler != null) {
                        handler.post(new InfoErrorRunnable(this));
                    }
                }
                break;
            }
            case 2: {
                // Rows are filled only while the dialog is meant to show and its view exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView messageView = trackInfoView.findViewById(R.id.title_text);
                    if (messageView != null) {
                        // An empty or missing title shows the "track has no title" string.
                        final String titleText = trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title);
                        messageView.setText(titleText);
                    }
                    View heading;
                    View line;
                    TextView metaView;
                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    metaView = trackInfoView.findViewById(R.id.artist_text);
                    // Each metadata row shows its heading, divider and text together only when its
                    // text is non-empty, and hides all three otherwise; the same pattern repeats
                    // for album, year, server status and description.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (metaView != null) {
                            metaView.setText(trackInfoArtist);
                            metaView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (metaView != null) {
                            metaView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    metaView = trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (metaView != null) {
                            metaView.setText(trackInfoAlbum);
                            metaView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (metaView != null) {
                            metaView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    metaView = trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (metaView != null) {
                            metaView.setText(trackInfoYear);
                            metaView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (metaView != null) {
                            metaView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    metaView = trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (metaView != null) {
                            metaView.setText(trackInfoShoutcast);
                            metaView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (metaView != null) {
                            metaView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    metaView = trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (metaView != null) {
                            metaView.setText(trackInfoDescription);
                            metaView.setVisibility(View.VISIBLE);
                            // The saved scroll is reapplied by a post, after layout, so scrollTo
                            // has content to move through; it is done only when a description is
                            // shown.
                            ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scroller = scrollView;
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroller.scrollTo(0, trackInfoScrollY);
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
                        if (metaView != null) {
                            metaView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
        }
    }

    /**
     * Code 50 returns from the write-settings screen. If the permission is now granted and a
     * request is pending, the flow moves on to the storage check; otherwise the pending request is
     * dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingIndex != -1) {
                    checkStoragePermission(pendingRequestCode, pendingIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Finishes a storage permission request using the index stored before asking. A grant sets the
     * ringtone for the matching type, a denial does nothing, and the pending values are cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        switch (requestCode) {
            case 1: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
            }
        }
        pendingRequestCode = -1;
        pendingIndex = -1;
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
     * Marks that the instance is being retained across a configuration change; onPause sets it
     * back to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the audio service with BIND_AUTO_CREATE, registers the three local receivers and
     * resets the player UI. LocalBroadcastManager delivers only broadcasts sent inside this
     * process.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceStarting) {
            // Set before bindService so a repeated onStart or a playTrack before the connection
            // arrives does not bind twice.
            serviceStarting = true;
            Intent startIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created only when absent; onStop sets them back to null, so every start
        // registers a fresh one.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220211.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // onStop cleared seekBar and titleView, so this refresh finds them again and shows idle
        // controls until the service connects.
        refreshPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * the cache pass, unbinds, unregisters receivers, drops cached views and hides the spinner.
     * Broadcasts sent while stopped are therefore missed, and onStart redraws from the service.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!Audio220211_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound || serviceStarting) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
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
        hideRefreshProgress();
    }

    /**
     * For an expandable playlist, reacts to the manager's stored status when returning to the
     * screen: EXPANDED runs a new expansion, SAVED reloads the file with a one-day maximum age,
     * and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.onActivityRestart();
            PlaylistStatus status = Audio220211_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long ttl = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(ttl);
            }
        }
    }

    /**
     * Handles the control bar. Play hands this playlist to the service and plays its current
     * index; prev and next ask the service when it holds this playlist, and otherwise only move
     * the playlist's own index and redraw. Shuffle toggles between two modes, and repeat cycles
     * OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The index defaults to 0 only without a playlist; otherwise getCurrentIndex
                    // is passed as is.
                    int index = 0;
                    if (playlist != null) {
                        index = playlist.getCurrentIndex();
                    }
                    playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);
                    playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, Audio220211.this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, Audio220211.this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrent()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    // Moving locally plays nothing; it only shifts the highlighted row.
                    playlist.moveToPrevious();
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrent()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                String message;
                switch (mode) {
                    case OFF: {
                        message = getString(R.string.repeating_current_song);
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
                        break;
                    }
                    case ONE_TRACK: {
                        message = getString(R.string.repeating_all_songs);
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
                        break;
                    }
                    case ALL_TRACKS: {
                        message = getString(R.string.repeat_is_off);
                        setRepeatMode(Playlist.RepeatMode.OFF, message);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Builds a row's context menu with the row index as every item's id and the action as its
     * group. An invalid index leaves the menu empty. The info entry needs a non-null item, and the
     * ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                if (ringtoneMenuEnabled) {
                    if (hasPhoneRadio()) {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationMenuEnabled) {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }
                if (alarmMenuEnabled) {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }
                if (shareMenuEnabled) {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    /**
     * Row taps play the tapped track; negative indexes are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Static nested listener that holds the activity in owner, so each stream status query is tied
     * to one activity and one item.
     */
    static final class StreamInfoListener implements MetadataFetchTask.TrackInfoListener {

        final Audio220211 owner;
        final AudioItem item;

        StreamInfoListener(Audio220211 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo result) {
            // The result is passed to the owner's showTrackInfo together with the item.
            this.owner.showTrackInfo(this.item, result);
        }

        @Override
        public final void onError(String url, int code) {
            // Only codes -3 and -1 keep the stream's url. All other codes are ignored. The
            // fall-through into the empty default is intended.
            switch (code) {
                case -3:
                case -1:
                    this.owner.lastBadHtml = url;
                default:
            }
        }
    }

    /**
     * Tag callback for asset and HTTP fetches. It fills artist, album and year from the tags, or
     * blanks them for null tags, and always clears the server text. It removes the progress dialog
     * and shows the info dialog directly, not through the handler.
     */
    static final class TagsCallback implements MetadataCallback {

        final Audio220211 owner;
        final AudioItem item;

        TagsCallback(Audio220211 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
        }

        @Override
        public final void onMetadata(TrackMetadata info) {
            this.owner.removeDialog(3);
            this.owner.infoTask = null;
            this.owner.trackInfoTitle = this.item.title;
            if (info != null) {
                this.owner.trackInfoArtist = info.artist;
                this.owner.trackInfoAlbum = info.album;
                this.owner.trackInfoYear = info.year;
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
     * Posted when an asset cannot be opened: shows the info dialog with only title and
     * description, after removing the progress dialog and clearing the fetch state.
     */
    static final class TitleOnlyRunnable implements Runnable {

        final Audio220211 owner;
        final AudioItem item;

        TitleOnlyRunnable(Audio220211 owner, AudioItem item) {
            this.owner = owner;
            this.item = item;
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
     * Posted when the progress dialog is prepared with no pending item: removes that dialog and
     * shows a "unable to get track info" toast.
     */
    static final class InfoErrorRunnable implements Runnable {

        final Audio220211 owner;

        InfoErrorRunnable(Audio220211 owner) {
            this.owner = owner;
        }

        @Override
        public final void run() {
            this.owner.removeDialog(3);
            Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
