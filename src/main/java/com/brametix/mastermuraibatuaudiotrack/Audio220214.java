/*
 * Drives a playlist screen for audio tracks: it lists tracks in a RecyclerView, controls playback
 * through a bound AudioService, and obtains the playlist from Audio220214_PlaylistManager through
 * service intents that are answered with local broadcasts. onCreate either asks the manager to
 * load or expand the playlist, or builds it directly from resource arrays. PlaylistManagerReceiver
 * then installs the result in the playlist field, rebinds the adapter and passes it to the
 * service. Playback state comes back through AudioServiceReceiver and the service connection,
 * which update the seek bar, title and play/pause buttons. Shuffle and repeat modes live in shared
 * preferences, so the indicators render before the playlist or the service exist.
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

/**
 * Acts as click listener for the control buttons, as item listener for playlist rows and as
 * context menu builder for rows; a row's index travels as the menu item id.
 */
public class Audio220214 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{

  private static boolean firstRun = true;
  /**
   * Shared across instances; isParentReachable is its only user.
   */
  private static AndromoActivity.ActivityHelper themeChecker = new AndromoActivity.ActivityHelper();

  /**
   * Ids for the two managed dialogs: the track info dialog, and the indeterminate progress dialog
   * shown while metadata is fetched. onPrepareDialog starts the fetch when the progress dialog is
   * shown.
   */
  private static final int DIALOG_TRACK_INFO = 2;
  private static final int DIALOG_TRACK_PROGRESS = 3;
  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * pending set-as request.
   */
  private static final int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Context menu group ids, dispatched in onContextItemSelected. Groups 1 to 4 are used there as
   * literals for ringtone, notification, alarm and share, so these values must stay distinct from
   * those and from each other, since duplicate case labels do not compile.
   */
  private static final int GROUP_ID_TRACK_INFO       = 6;
  private static final int GROUP_ID_CACHE_AND_PLAY   = 11;
  private static final int GROUP_ID_CACHE            = 12;
  private static final int GROUP_ID_CANCEL_DOWNLOAD  = 13;
  private static final int GROUP_ID_PLAY             = 14;
  private static final int GROUP_ID_RESUME           = 15;
  private static final int GROUP_ID_PAUSE            = 16;
  private static final int GROUP_ID_STOP             = 17;
  private static final int GROUP_ID_REPLAY           = 18;
  private static final int GROUP_ID_DELETE_CACHED    = 19;

  /**
   * -1 means unset; onCreate fills it from AppInfo.getDefaultTextId, and it is passed to
   * AppInfo.getAppName when a share message has no track text.
   */
  int fallbackColor      = -1;

  private int toolbarColor;

  /**
   * Holds a set-as request across permission dialogs and the write-settings screen. The code is 1
   * for ringtone, 2 for notification and 3 for alarm, and the index is the playlist row. Both are
   * -1 when nothing is pending, and each path that finishes or abandons a request resets both.
   */
  private int permissionRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  /**
   * Starting tint for controls and indicators; applyToolbarColors overwrites both colors, and the
   * shuffle and repeat indicator updates read them.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * Last text given to setTrackTitle. Several paths compare it with the no_track string to decide
   * whether to overwrite the title, and it is saved in the instance state.
   */
  private String statusText;
  /**
   * True from onServiceConnected until onServiceDisconnected or until onStop unbinds; playTrack
   * binds again only while it is false.
   */
  private boolean serviceBound = false;
  // So that rotations won't launch multiple copies of the service.
  private boolean serviceStarting = false;
  /**
   * Taken from the binder in onServiceConnected and cleared in onDestroy; most callers test it for
   * null because it is absent until the first connection.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Feature switches that decide which set-as and share entries the row context menu offers, and
   * whether onContextItemSelected acts on them.
   */
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  /**
   * When true, the share menu item is shown as an action with an icon; otherwise it is removed
   * from the options menu.
   */
  private boolean showShareAction = true;
  /**
   * Flipped on every blink tick to alternate the visibility of the current-time view.
   */
  private boolean textBlinkVisible = false;
  private final Handler handler = new Handler();
  /**
   * Background cache reconciliation task; onStop cancels it and drops the reference.
   */
  private PlaylistCacheSyncTask cacheTask;
  private View trackInfoView;
  /**
   * Contents of the track info dialog. showTrackInfo, TagsCallback and TitleOnlyRunnable fill
   * them, onPrepareDialog copies them into the views, and onSaveInstanceState with onCreate
   * carries them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched while the progress dialog is up; it is saved as
   * GettingTrackInfo so a recreated activity knows a fetch was in progress.
   */
  AudioItem pendingTrackItem;
  /**
   * Running metadata task, kept so that cancelling the progress dialog or destroying the activity
   * can cancel it.
   */
  TrackInfoTask pendingTask;
  /**
   * Url of the last stream whose metadata fetch failed with code -3 or -1; hasChangedHtml declines
   * to fetch that same url again. Declared volatile, so a write made on another thread is visible
   * to the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * Whether the track resources need expansion by the playlist manager. It decides between loading
   * and building the playlist in onCreate, saving in onStop and reloading in onRestart, and it
   * survives recreation in the instance state.
   */
  private boolean playlistExpandable;
  /**
   * First-track autoplay request for a fresh launch that does not come from a notification.
   * Whichever of refreshAdapter or onServiceConnected first has both a playlist and a service
   * consumes it.
   */
  private boolean autoPlayPending;
  private int rotation = -1;
  private boolean nonConfigRetained;
  /**
   * Track index from the AutoPlayTrack launch extra, or -1 when absent; it takes precedence over
   * autoPlayPending and is cleared after one use.
   */
  private int autoPlayTrackIndex = -1;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Refresh action item; null until the options menu is created, and null when the menu has no
   * refresh action.
   */
  private MenuItem refreshMenuItem;
  /**
   * Means a refresh progress display was requested before refreshMenuItem existed, and
   * onCreateOptionsMenu applies it. It is false while the progress is actually shown.
   */
  private boolean refreshInProgress;
  /**
   * Whether the options menu keeps its refresh item; it is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is open; its OK button or a cancel clears it.
   */
  boolean showingTrackInfo;
  /**
   * Playlist shown in the list. After onServiceConnected or moveTrackInfoToPlaylist it may be the
   * very object the service plays, so changes to it reach the service directly.
   */
  private Playlist playlist;
  private AudioCacheListener cacheBinding;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;

  /**
   * Connection to AudioService, bound in onStart with the START action or in playTrack. On connect
   * it syncs the controls, shares playlists with the service and runs any pending autoplay.
   */
  private ServiceConnection serviceConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioService = (AudioService)binder.serviceReference.get();
      serviceBound = true;

      // Ensure the user interface matches the service's state.
      updateSeekBarUi();
      // A service paused on this playlist is shown by blinking the current time.
      if (audioService != null && isPlayingCurrentPlaylist()) {
        AudioService.PlaybackState state = audioService.getPlaybackState();
        if (state == AudioService.PlaybackState.Paused) {
          startTextBlink();
        }
      }

      // If there isn't a loaded playlist in the audioService, then send our current playlist to it.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        // A service with no playlist, or an empty one, receives ours at start index 0 with
        // autostart off, so nothing plays yet.
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist)) {
          // Adopting the service's instance makes the current index and playback state in the list
          // match what the service is doing; the adapter is switched to the same instance.
          playlist = servicePlaylist;
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
          PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // Autoplay is consumed here because playTrack needs audioService. An explicit track index
        // from the launch intent takes precedence over first-track autoplay. As in refreshAdapter,
        // it plays only when the service is stopped, or paused on a different playlist. Both flags
        // are cleared so the track starts only once.
        boolean contentIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        // For example, a stopped service gives true, and a service paused on another playlist
        // gives true. A service paused on this playlist, or one that is playing anything, gives
        // false.
        boolean playAfterLoading = audioService.isStopped() || (audioService.isPaused() && !contentIsPlaying);
        if (autoPlayTrackIndex >= 0) {
          if (playAfterLoading) {
            playTrack(autoPlayTrackIndex);
          }
          autoPlayTrackIndex = -1;
          autoPlayPending = false;
        }
        else if (autoPlayPending) {
          if (playAfterLoading) {
            playTrack(0);
          }
          autoPlayPending = false;
        }
      }

      // The indicators come from the stored preferences, which setPlaylistMode and setRepeatMode
      // keep current.
      updateShuffleIndicator(getPlaylistMode());
      updateRepeatIndicator(getRepeatMode());
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps its last reference.
      serviceBound = false;
    }
  };

  /**
   * Connection to AudioCacheService; on connect it sets the current cache file and preloads this
   * screen's cache data, both under fixed file names.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceReference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.preloadCache("Audio220214_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheBinding = null;
    }
  };

  /**
   * Each time BlinkTimer runs this runnable, it shows the current-time view if it was hidden and
   * hides it if it was shown. startTextBlink starts it for paused playback, and stopTextBlink
   * stops it and leaves the view visible.
   */
  private BlinkTimer textBlinker = new BlinkTimer(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(textBlinkVisible ? View.VISIBLE : View.INVISIBLE);
        textBlinkVisible = !textBlinkVisible;
      }
    }
  });

  /**
   * Seek bar updater that reposts itself every 1000 ms while the service reports playing, so the
   * loop ends by itself on pause or stop; updateSeekBarUi starts it again. A position of -1 is
   * shown as 0:00.
   */
  private Runnable progressRunnable = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null && seekBar != null) {
        int position = audioService.getCurrentPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          seekBar.setProgress(position);
          setCurrentTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          seekBar.postDelayed(this, 1000);  // Update every second.
        }
      }
    }
  };

  // Text used when sharing a track.
  private String describeTrack(AudioItem item)
  {
    // Builds "title (artist, album, year)" with absent parts left out, then appends the item's uri
    // when it is shareable; with no title, only the uri is used. The result is wrapped in the
    // listening_to string. A null item, or one with neither title nor uri, yields listening_to
    // with empty text, which the share handler detects by comparison.
    String text = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist  = item.artist;
        String album   = item.album;
        String albumYr = item.year;
        boolean badArtist  = artist == null || artist.length() == 0;
        boolean badAlbum   = album  == null || album.length() == 0;
        boolean badAlbumYr = albumYr == null || albumYr.length() == 0;
        boolean showArtistOrAlbum = !badArtist || !badAlbum;
        // Parentheses appear when any of artist, album or year is present. Example: title Song,
        // empty artist, album Live and year 1999 give "Song (Live, 1999)"; with all three empty
        // the text stays "Song".
        boolean showFull = showArtistOrAlbum || !badAlbumYr;
        if (showFull) {
          title = title + " (";
          if (!badArtist) {
            title = title + artist;
            if (!badAlbum) {
              title = title + ", " + album;
            }
            if (!badAlbumYr) {
              title = title + ", " + albumYr;
            }
          }
          else if (!badAlbum) {
            title = title + album;
            if (!badAlbumYr) {
              title = title + ", " + albumYr;
            }
          }
          else if (!badAlbumYr) {
            title = title + albumYr;
          }
          title = title + ")";
        }

        // Add the URL.
        if (item.hasShareableUri()) {
          // Title is non-empty on this path, so the space before the uri is always added.
          if (title.length() > 0) {
            title = title + " ";
          }
          title = title + item.uri;
        }

        text = title;
      }
      else {
        // Without a title the uri alone is used; a null or empty uri leaves the text empty.
        String url = item.uri;
        if (url != null && url.length() > 0) {
          text = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, text);
  }

  /**
   * Sets a track as ringtone (1), notification (2) or alarm (3) once external storage write
   * permission is held. The request is stored first so the permission callbacks can finish it.
   * Without permission, it either shows a rationale confirmation or requests the permission
   * straight away, and the answer arrives in onRequestPermissionsResult. With permission, it sets
   * the track at once and clears the stored request.
   */
  private void requestSetAs(final int whatFor, final int pListIndex)
  {
    permissionRequestCode = whatFor;
    pendingTrackIndex = pListIndex;
    int permReqFlag = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (permReqFlag != PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String explanation = getString(R.string.file_save_permission_request);
        showConfirmDialog(explanation, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int whichButton) {
            switch (whichButton) {
              case DialogInterface.BUTTON_POSITIVE:
                // The stored code doubles as the permission request code, which is how
                // onRequestPermissionsResult knows which sound type to set.
                ActivityCompat.requestPermissions(Audio220214.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                permissionRequestCode = -1;
                pendingTrackIndex = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
          }
        });
      }
      else {
        // No rationale is needed, so the system prompt is shown directly and the stored request
        // stays pending until the result.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, whatFor);
      }
    }
    else {
      // Permission already granted.
      switch (whatFor) {
        // A code other than 1 to 3 sets nothing but still clears the request.
        case 1: setTrackAs(pListIndex, RingtoneManager.TYPE_RINGTONE); break;
        case 2: setTrackAs(pListIndex, RingtoneManager.TYPE_NOTIFICATION); break;
        case 3: setTrackAs(pListIndex, RingtoneManager.TYPE_ALARM);    break;
      }
      permissionRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks Audio220214_PlaylistManager to load the saved JSON playlist, passing maxAgeMillis along
   * as an extra. The answer comes back to playlistReceiver as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED
   * (which starts expandPlaylist) or ERROR.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.action.LOAD", null, this, Audio220214_PlaylistManager.class);
    loadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220214_playlist.json");
    loadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }

  /**
   * Fills the dialog fields from stream info and opens the track info dialog. It clears the
   * pending fetch state at once, then does the dialog work in a runnable posted to handler, which
   * was created along with the activity, so that work runs on the activity's thread rather than
   * the caller's.
   */
  private void showTrackInfo(final AudioItem item, final TrackInfo info) {
   pendingTask = null;
   pendingTrackItem = null;

   if (handler != null) {
     handler.post(new Runnable() {
       @Override
       public void run() {
         // The progress dialog is removed rather than dismissed, so the next showDialog creates it
         // afresh through onCreateDialog.
         removeDialog(DIALOG_TRACK_PROGRESS);

         String shoutcast = "";

         // TrackInfo.empty() is compared by identity and means no stream info was obtained, as
         // when the url was already recorded as failing.
         boolean streamInfoFound = info != null && info != TrackInfo.empty();
         if (streamInfoFound) {
           String NL = System.getProperty("line.separator");
           if (info.getSongTitle().length() > 0) {
             // With a song title, the dialog title gets two line breaks and then the song: "Radio"
             // and "Tune" give "Radio", a blank line and "Tune".
             trackInfoTitle = item.title + NL + NL + info.getSongTitle();
           }
           else {
             trackInfoTitle = item.title;
           }

           // Five lines of status and listener figures; any nonzero status counts as online.
           shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + NL +
             getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + NL +
             getString(R.string.metadata_peak_listeners, info.peakListeners) + NL +
             getString(R.string.metadata_max_listeners, info.maxListeners) + NL +
             getString(R.string.metadata_bitrate, info.bitrate);
         }
         else {
           trackInfoTitle = item.title;
         }

         trackInfoShoutcast = shoutcast;
         // Stream info carries no artist, album or year, so those fields are emptied and
         // onPrepareDialog hides their sections.
         trackInfoArtist = "";
         trackInfoAlbum = "";
         trackInfoYear = "";
         trackInfoDescription = item.description;

         // The dialog opens scrolled to the top; a saved scroll offset applies only when
         // restoring.
         trackInfoScrollY = 0;
         showingTrackInfo = true;
         showDialog(DIALOG_TRACK_INFO);
         hasChangedHtml(item.uri);
       }
     });
   }
  }  // showTrackInfo

  /**
   * SEQUENTIAL shows the shuffle icon in the secondary color, and SHUFFLE keeps the current icon
   * in the primary color, so the tint tells the modes apart. Any other mode falls back to the
   * sequential look. Nothing happens if the layout has no shuffle indicator.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode)
  {
    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = secondaryColor;
          break;
        case SHUFFLE:
          color = primaryColor;
          break;
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      shuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * OFF shows the repeat icon in the secondary color, ONE_TRACK shows the repeat-one icon in the
   * primary color, and ALL_TRACKS shows the repeat icon in the primary color. Any other mode falls
   * back to the OFF look.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode)
  {
    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      int color;
      switch (mode) {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = secondaryColor;
          break;
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = primaryColor;
          break;
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          color = primaryColor;
          break;
        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      repeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * One click listener serves both OK and Cancel, so it tells them apart by the button value;
   * dismissing with back or an outside touch goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * Used when canWriteSettings is false. It stores the request, explains why, and on OK opens the
   * system screen where the user can let this package modify system settings. The outcome returns
   * to onActivityResult with REQUEST_WRITE_SETTINGS, which resumes through requestSetAs. Cancel,
   * back or an outside touch clear the stored request.
   */
  private void requestWriteSettings(final int whatFor, final int pListIndex) {
    permissionRequestCode = whatFor;
    pendingTrackIndex = pListIndex;
    String explanation = getString(R.string.write_settings_permission_request);

    showConfirmDialog(explanation, new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int whichButton) {
        switch (whichButton) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:com.brametix.mastermuraibatuaudiotrack"));
            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
            break;
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    });
  }  // requestWriteSettings

  // Brings the service's playlist position in line with a freshly loaded playlist, then hands it to the service.
  private void moveTrackInfoToPlaylist(Playlist loaded) {
    // Nothing happens until both the service and a loaded playlist exist; a service without a
    // playlist receives the loaded one directly.
    if (audioService != null && loaded != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.resetShared();
        // A service playlist that does not match this activity's playlist is replaced only when it
        // is the same playlist as the loaded one. Otherwise the service keeps its own and the
        // method returns.
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(loaded)) {
            return;
          }
          // The loaded copy takes the service's current index if that index still points at the
          // service's current item. Otherwise the current item is looked up in the loaded list,
          // first by item and then by uri. With no current item the index is -1, which
          // isValidIndex rejects, so the loaded index is left alone.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = loaded.indexOf(current);
              if (index == -1) {
                index = loaded.indexOfUri(current.uri);
              }
            }
            else {
              index = -1;
            }
          }
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }
        // The loaded playlist takes over the service's playback state, so both report the same
        // state.
        loaded.playbackState = audioService.getPlaybackState();
      }
      // The handover uses start index 0 and leaves autostart unchanged.
      audioService.setPlaylist(loaded);
      audioService.startIndex = 0;
    }
  }

  /**
   * False when the cache service is not bound or the name is null or empty; otherwise it checks
   * for a file at the path the cache service builds for that name.
   */
  private boolean cachedFileExists(String filename) {
    return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getCachePath(filename)).exists();
  }

  /**
   * Maps a RingtoneManager type to its label string for messages; any other type throws
   * IllegalArgumentException.
   */
  private String getSetAsLabel(int setAs)
  {
    int labelId = 0;
    switch (setAs) {
      case RingtoneManager.TYPE_RINGTONE: labelId = R.string.ringtone;           break;
      case RingtoneManager.TYPE_ALARM:    labelId = R.string.alarm_sound;        break;
      case RingtoneManager.TYPE_NOTIFICATION: labelId = R.string.notification_sound; break;
      default: throw new IllegalArgumentException("Invalid type: " + setAs);
    }
    return getString(labelId);
  }

  /**
   * Preferences file that holds REPEAT_MODE and PLAYLIST_MODE. It is separate from
   * getPreferences(MODE_PRIVATE), which holds this activity's list position.
   */
  private SharedPreferences getPrefs() {
    return getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the stored mode name, defaulting to OFF; Enum.valueOf throws IllegalArgumentException
   * for a stored name that is not a RepeatMode constant. The playlist, service and OFF fallbacks
   * apply only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode()
  {
    Playlist.RepeatMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
      mode = Playlist.RepeatMode.valueOf(modeString);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Applies the mode everywhere it is held (the service, the local playlist, the indicator and the
   * stored preference), then shows message if it is non-empty. commit writes synchronously, so a
   * getRepeatMode call right after sees the new value.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    updateRepeatIndicator(mode);

    // Store value so UI can be updated before audioService or playlist are available.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * Same pattern as getRepeatMode, stored under PLAYLIST_MODE with SEQUENTIAL as default.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode mode = null;
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
      mode = Playlist.ShuffleMode.valueOf(modeString);
    }
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  /**
   * Switching to SHUFFLE reshuffles the local playlist. The service's playlist is shuffled only
   * when hasSameOrder reports that its order differs from the local one, so a service list that
   * already matches is not reordered again. SEQUENTIAL only sets the mode field on both playlists.
   */
  private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    Playlist servicePlaylist = null;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        boolean needShuffling = true;
        if (playlist != null) {
          needShuffling = !servicePlaylist.hasSameOrder(playlist);
        }
        if (needShuffling) {
          servicePlaylist.shuffle();
        }
      }
    }

    updateShuffleIndicator(mode);

    // Store value so UI can be updated before audioService or playlist are available.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }

    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * One Toast is created lazily and reused, so each message replaces the text of the same toast;
   * null or empty messages show nothing.
   */
  private void showToast(String message)
  {
    if (message != null && message.length() > 0) {
      if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * A palette of -1 means no palette color: the primary color then comes from the toolbar theme's
   * text color when that theme attribute is set, and otherwise stays as it was. The secondary
   * color starts equal to the primary and is replaced by the theme's secondary text color, with
   * the primary as default. Controls and times get the primary color; the shuffle and repeat
   * indicators get the secondary.
   */
  private void applyToolbarColors(int palette)
  {
    if (palette != -1) {
      primaryColor = palette;
    }
    else {
      int appliedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      if (appliedTheme != 0) {
        Context theme = ThemeUtils.createThemedContext(this, appliedTheme);
        primaryColor = ThemeUtils.getTextColor(theme);
      }
    }
    secondaryColor = primaryColor;

    int appliedTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    if (appliedTheme != 0) {
      Context theme = ThemeUtils.createThemedContext(this, appliedTheme);
      int defaultColor = primaryColor;
      secondaryColor = ThemeUtils.getSecondaryTextColor(theme, defaultColor);
    }

    ImageView play = findViewById(R.id.play);
    if (play != null) {
      play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pause = findViewById(R.id.pause);
    if (pause != null) {
      pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }

    TextView currentTime = findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }

    ImageView prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView next = findViewById(R.id.next);
    if (next != null) {
      next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView totalTime = findViewById(R.id.time_total);
    if (totalTime != null) {
      totalTime.setTextColor(primaryColor);
    }
  }

  /**
   * Set the specified item in the current playlist as ringtone, notification sound or alarm sound.
   *
   * @param listIndex The list index of the current playlist that contains the track to set.
   */
  private void setTrackAs(int listIndex, int setAs)
  {
    // Each precondition is checked in turn, and the first that fails gives a long toast: mounted
    // external storage, a loaded playlist, a valid index, a non-live item, and telephony when a
    // ringtone is wanted. When all pass, SetRingtoneService starts with the item, the playlist
    // folder and the RingtoneManager type.
    String externalDir = Environment.getExternalStorageState();
    if ("mounted".equals(externalDir)) {
      if (playlist != null) {
        AudioItem item = null;
        if (playlist.isValidIndex(listIndex)) {
          item = playlist.getItem(listIndex);
        }
        if (item != null) {
          if (!item.source.isLiveStream()) {
            // Notification and alarm sounds do not need telephony; only TYPE_RINGTONE does.
            if (hasTelephony() || setAs != RingtoneManager.TYPE_RINGTONE) {
              Intent setAsIntent = new Intent(this, SetRingtoneService.class);
              setAsIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_ITEM", item);
              setAsIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
              setAsIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_TYPE", setAs);
              startService(setAsIntent);
            }
            else {
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSetAsLabel(setAs)), Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSetAsLabel(setAs)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Receives the AudioService broadcasts registered in onStart. Every broadcast is ignored unless
   * the service is playing this activity's playlist, so playback of a different playlist leaves
   * these controls alone.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED".equals(action)) {
        String state = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.STATE");
        // The STATE extra must name a PlaybackState constant; valueOf throws for anything else.
        AudioService.PlaybackState audioState = AudioService.PlaybackState.valueOf(state);
        switch (audioState) {
          // Preparing shows the new title and the pause button at once, and resets the position
          // before the track starts.
          case Preparing:
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopTextBlink();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            // The seek bar may have been nulled by onStop, so it is looked up again.
            if (seekBar == null) {
              seekBar = findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopTextBlink();
            // The title is blanked unless it already reads no_track, so that text survives a stop.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          case Playing:
            updateSeekBarUi();
            updatePlayPauseButtons(true);
            stopTextBlink();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startTextBlink();
            break;
          default:
            break;
        }

        // recyclerView is set in onCreate, before onStart registers any receiver.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          // Inform the adapter that the playback state has changed.
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // Position in milliseconds, 0 when the extra is missing; the seek bar's maximum is the
          // duration set by updateSeekBarUi.
          int posMs = intent.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.SEEK_POSITION", 0);
          seekBar.setProgress(posMs);
          setCurrentTimeText(TimeFormatter.format(posMs));
        }
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.NOW_PLAYING_TEXT");
        // Empty text shows no_track. While the service is stopped, a non-empty text becomes an
        // empty title unless the current title is no_track or was never set; so after a stop
        // blanked the title, a late text keeps it blank.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          if (audioService != null) {
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Stopped) {
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                text = "";
              }
            }
          }
        }
        setTrackTitle(text);
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to update.
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");
        if (errorMessage != null) {
          setTrackTitle(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      // Neither the success nor the error broadcast needs handling here.
      intent.getAction();
    }
  }

  /**
   * Handles the playlist manager's answers. LOADED and EXPANDED both take the manager's current
   * playlist, reapply the stored modes, align it with the service, rebind the list and refresh the
   * indicators. LOADED also saves it and resyncs the seek bar, while EXPANDED ends the refresh
   * progress. NOT_LOADED starts an expansion, and ERROR ends the progress only for a failed
   * expansion.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Only hand the playlist to the service when the service isn't playing a different one.
        boolean contentIsPlaying = true;
        // Computed before playlist is replaced, so it compares the service against the previous
        // playlist. It is false with no service, or when the service holds a different playlist; a
        // service with no playlist counts as true.
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          contentIsPlaying = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // The manager hands the result over through its static current playlist rather than in the
        // broadcast; a null there leaves everything unchanged.
        Playlist savedPlaylist = Audio220214_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          // Runs before refreshAdapter, so the adapter sees the index and playback state copied
          // from the service.
          moveTrackInfoToPlaylist(playlist);

          refreshAdapter();

          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          // savePlaylist makes the loaded playlist the manager's current one again and sends a
          // SAVE request for the JSON file name.
          savePlaylist();
          // Reached only with a non-null service, because contentIsPlaying is false without one.
          if (contentIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          updateSeekBarUi();
          if (audioService != null && isPlayingCurrentPlaylist()) {
            AudioService.PlaybackState state = audioService.getPlaybackState();
            if (state == AudioService.PlaybackState.Paused) {
              startTextBlink();
            }
          }
        }
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Expand and load a playlist.
        expandPlaylist();
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Only hand the playlist to the service when the service isn't playing a different one.
        boolean contentIsPlaying = true;
        if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))) {
          contentIsPlaying = false;
        }

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getPlaylistMode();

        // Same sequence as PLAYLIST_LOADED but without saving here, because the expand request
        // already asked for a save after expanding.
        Playlist savedPlaylist = Audio220214_PlaylistManager.getCurrentPlaylist();
        if (savedPlaylist != null) {
          playlist = savedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          moveTrackInfoToPlaylist(playlist);

          refreshAdapter();

          updateShuffleIndicator(getPlaylistMode());
          updateRepeatIndicator(getRepeatMode());
          if (contentIsPlaying) {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }
        // Ends the refresh progress started by expandPlaylist, even when no playlist came back.
        hideRefreshProgress();
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.broadcast.ERROR".equals(action)) {
        // STATUS must name a PlaylistStatus constant, or valueOf throws. Only a failed expansion
        // changes the screen, by ending the refresh progress.
        String statusString = intent.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");
        if (statusString != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusString);
          switch (status) {
            case ERROR_LOADING:
            case ERROR_SAVING:
              break;
            case ERROR_EXPANDING:
              hideRefreshProgress();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  /**
   * Exactly one of play and pause is visible. isPlaying counts only while the service plays this
   * playlist, so playback of another playlist shows the play button. Both buttons are looked up
   * lazily when not cached.
   */
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    isPlaying = isPlaying && isPlayingCurrentPlaylist();

    if (playButton == null) {
      playButton = findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      }
      else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * False with no service or no playlist; otherwise whatever isSamePlaylist reports for the
   * service's playlist, which may itself be null.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * The view reference is cached on first lookup; a missing view makes this a no-op.
   */
  private void setCurrentTimeText(String time)
  {
    if (currentTimeView == null) {
      currentTimeView = findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(time);
    }
  }

  private void setTotalTimeText(String time)
  {
    if (totalTimeView == null) {
      totalTimeView = findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(time);
    }
  }

  /**
   * Show the given text as the current track title.
   * @param title The text to show.
   */
  private void setTrackTitle(String title)
  {
    // statusText is updated even when the view is missing, so saved state and later no_track
    // comparisons see the latest text.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Yields "audio_event".
   */
  private static String eventName() {
    return "Audio".toLowerCase() + "_event";
  }

  @Override
  protected String getActivityTypeForAnalytics() { return "Audio"; }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio220214_activity_title);
  }

  /**
   * Makes listIndex current on the local playlist, then plays it through the service only if the
   * adapter has an item at that index and the service is connected. The service receives this
   * playlist, start index 0 and autostart off before the play intent carries the track index.
   */
  private void playTrack(int listIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(listIndex);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = adapter.getItem(listIndex);
    }
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", listIndex);
      startService(intent);
      // Clearing the cached title view makes updateSeekBarUi take the title from the service on
      // its next run.
      trackTitleView = null;
      // When not bound, binding with the same intent lets onServiceConnected refresh the controls,
      // and serviceStarting keeps onStart from binding a second time.
      if (!serviceBound) {
        serviceStarting = true;
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        updateSeekBarUi();
      }
    }
  }

  /**
   * Asks the playlist manager to build the playlist from the track resource arrays and save it
   * afterwards. An empty playlist with this screen's storage key, origin, modes and owner class
   * goes into the manager's static current playlist first, because the intent carries only
   * resource ids and a file name. The answer arrives as PLAYLIST_EXPANDED or ERROR, and the
   * refresh progress runs until then.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio220214_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.storageKey = "Audio220214/playlist_693459_417767_220214";
    expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    expander.repeatMode = getRepeatMode();
    expander.ownerClassName = getClass().getName();
    Audio220214_PlaylistManager.setCurrentPlaylist(expander.build());
    expandIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID",        R.array.Audio220214_track_files);
    expandIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID",       R.array.Audio220214_track_titles);
    expandIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220214_track_descriptions);
    expandIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID",  R.array.Audio220214_track_types);
    expandIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220214_playlist.json");
    expandIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    setRefreshProgress();
  }

  /**
   * Creates the adapter on first use and otherwise rebinds it to the current playlist, then
   * scrolls to the listIndex saved by savePlaylistState, or 0 when none is stored. Last, it starts
   * pending autoplay, which needs both a playlist and a connected service; without them the flags
   * stay set for onServiceConnected.
   */
  private void refreshAdapter()
  {
    if (recyclerView == null) { return; }
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio220214));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

    // Start playback of a pending track once the playlist is available.
    if (playlist != null && audioService != null) {
      // An explicit index wins over first-track autoplay, and it is cleared whether or not it
      // played.
      if (autoPlayTrackIndex >= 0) {
        boolean contentIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        // Plays only when the service is stopped, or when it is paused on a different playlist. A
        // service paused on this same playlist stays paused.
        boolean playAfterLoading = audioService.isStopped() || (audioService.isPaused() && !contentIsPlaying);
        if (playAfterLoading) {
          playTrack(autoPlayTrackIndex);
        }
        autoPlayTrackIndex = -1;
      }
      else {
        // With nothing pending, the method returns early and leaves autoPlayPending as it is.
        if (!autoPlayPending) {
          return;
        }
        boolean contentIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean playAfterLoading = audioService.isStopped() || (audioService.isPaused() && !contentIsPlaying);
        if (playAfterLoading) {
          playTrack(0);
        }
      }
      // Cleared after either branch, so autoplay happens at most once.
      autoPlayPending = false;
    }
  }

  /**
   * Stores the first fully visible row (0 when no row is fully visible), plus the playlist's
   * playback state name and current index, in this activity's own preferences. Nothing is stored
   * before layoutManager exists.
   */
  private void savePlaylistState()
  {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (listIndex == -1) {
        listIndex = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
   * Below API 23 there is no system-settings permission to check, so writing counts as allowed.
   */
  private boolean canWriteSettings() {
    boolean canWriteNow = false;
    if (Build.VERSION.SDK_INT >= 23) {
      canWriteNow = Settings.System.canWrite(this);
    }
    else {
      canWriteNow = true;
    }
    return canWriteNow;
  }

  /**
   * Returns true unless a TelephonyManager is present and reports PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    boolean telephonyAvailable = false;

    TelephonyManager telephony = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    if (telephony == null) {
      telephonyAvailable = true;
    }
    else {
      if (telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
        telephonyAvailable = true;
      }
    }
    return telephonyAvailable;
  }

  /**
   * Shows progress by expanding the refresh item's action view when the item exists. Otherwise
   * refreshInProgress records the request for onCreateOptionsMenu; the flag is false whenever the
   * progress is already showing.
   */
  private void setRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.expandActionView(refreshMenuItem);
      refreshInProgress = false;
    }
    else {
      refreshInProgress = true;
    }
  }

  /**
   * Collapses the refresh action view if present and drops any pending progress request.
   */
  private void hideRefreshProgress() {
    if (refreshMenuItem != null) {
      MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshInProgress = false;
  }

  /**
   * Update the seek bar to the current playback position and duration of the current track.
   */
  private void updateSeekBarUi()
  {
    // Looked up again on every call because onStop clears the field.
    seekBar = findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(true);
        // With a current track, the maximum is the service's duration in milliseconds, the same
        // unit used for progress.
        if (audioService.hasCurrentTrack()) {
          seekBar.setMax(audioService.getDuration());
          // The title is taken from the service only when no title view is cached, no status is
          // known, or the title reads no_track; otherwise text already shown, such as an error,
          // stays.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitle(audioService.getNowPlayingText());
          }
          String seekText = null;
          int position = audioService.getCurrentPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            seekText = TimeFormatter.format(position);
          }
          else {
            seekBar.setProgress(0);
            seekText = "0:00";
          }
          setCurrentTimeText(seekText);
          String duration = null;
          int durationMs = audioService.getDuration();
          // A duration of -1 is shown as 0:00.
          if (durationMs != -1) {
            duration = TimeFormatter.format(durationMs);
          }
          else {
            duration = "0:00";
          }
          setTotalTimeText(duration);
          // Starts the once-a-second progress loop, which continues only while playing.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressRunnable, 1000);  // Update every second.
          }
        }
        else {
          seekBar.setProgress(0);
        }

        // Each call replaces the listener. Only user drags seek, and only while the service plays
        // this playlist; the time text follows the drag either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (fromUser && audioService != null) {
              if (isPlayingCurrentPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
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
      else {
        // Without a service playing this playlist, the controls reset to an idle state with the
        // no_track title and no blinking.
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTrackTitle(getString(R.string.no_track));
        stopTextBlink();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**
   * The manager reads the playlist from its static current slot, so it is set before the SAVE
   * intent, which carries only the file name, is sent.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.action.SAVE", null, this, Audio220214_PlaylistManager.class);
    saveIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220214_playlist.json");
    Audio220214_PlaylistManager.setCurrentPlaylist(playlist);
    startService(saveIntent);
  }

  private void startTextBlink()
  {
    if (textBlinker != null) {
      textBlinker.start();
    }
  }

  private void stopTextBlink()
  {
    if (textBlinker != null && currentTimeView != null) {
      textBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  /**
   * Tapping a row plays it; a negative index is ignored.
   */
  @Override
  public void onItemClick(int listIndex) {
    if (listIndex < 0) {
      return;
    }
    playTrack(listIndex);
    eventName();
    getActivityTitleForAnalytics();
  }

  /**
   * Each menu item uses the row index as its item id and the action as its group id, which is how
   * onContextItemSelected learns both. An invalid index gets no menu items. The ringtone entry
   * also needs telephony, as in setTrackAs.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int listIndex)
  {
    if (playlist != null && playlist.isValidIndex(listIndex)) {
      AudioItem item = playlist.getItem(listIndex);
      if (item != null) {
        String header = item.title;
        menu.setHeaderTitle(header);
        menu.add(GROUP_ID_TRACK_INFO, listIndex, 0, R.string.audio_context_menu_track_info);
      }
      else {
        int header = R.string.audio_context_menu_title;
        menu.setHeaderTitle(header);
      }

      if (ringtoneEnabled && hasTelephony()) {
        menu.add(1, listIndex, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationEnabled) {
        menu.add(2, listIndex, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmEnabled) {
        menu.add(3, listIndex, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareEnabled) {
        menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }
  @Override
  protected boolean isDetailActivity() { return false; }
  @Override
  protected boolean getHandleCustomWindowColor() { return false; }
  @Override
  protected boolean isParentReachable() { return themeChecker.isReachable(this, "material"); }

  /**
   * On return from the write-settings screen with the permission granted, the stored request goes
   * through requestSetAs, which may still ask for storage permission; otherwise the request is
   * dropped.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
          requestSetAs(permissionRequestCode, pendingTrackIndex);
        }
      }
      else {
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands this playlist to the service and starts its current index, or 0 with no playlist.
   * Previous and next go to the service only when it plays this playlist; otherwise they move the
   * local current row and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE, and
   * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a toast.
   */
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.startIndex = 0;
        Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
        playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
        startService(playIntent);
        eventName();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
    }
    else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
    }
    else if (id == R.id.indicator_shuffle) {
      if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      switch (getRepeatMode()) {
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

  /**
   * The item id is the row index and the group id is the action; an id of -1 or an unknown group
   * goes to the superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem) {
    boolean handled = true;
    int listIndex = menuItem.getItemId();
    if (listIndex != -1) {
      Intent intent = null;
      switch (menuItem.getGroupId()) {

        case 1:
          if (ringtoneEnabled) {
            // Setting a sound needs permission to modify system settings first, then storage
            // permission inside requestSetAs.
            if (canWriteSettings()) {
              requestSetAs(1, listIndex);
            }
            else {
              requestWriteSettings(1, listIndex);
            }
          }
          break;

        case 2:
          if (notificationEnabled) {
            if (canWriteSettings()) {
              requestSetAs(2, listIndex);
            }
            else {
              requestWriteSettings(2, listIndex);
            }
          }
          break;

        case 3:
          if (alarmEnabled) {
            if (canWriteSettings()) {
              requestSetAs(3, listIndex);
            }
            else {
              requestWriteSettings(3, listIndex);
            }
          }
          break;

        case 4:
          if (shareEnabled) {
            if (playlist != null) {
              AudioItem item = playlist.getItem(listIndex);
              if (item != null) {
                String message = describeTrack(item);
                // describeTrack returns listening_to with empty text when the item has nothing
                // usable, and that case is replaced by a message naming the app.
                if (message.equals(getString(R.string.listening_to, ""))) {
                  message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if (intent != null) {
              startActivity(intent);
            }
          }
          break;

        case GROUP_ID_TRACK_INFO:
          if (playlist != null) {
            final AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
              // The fetch itself starts in onPrepareDialog when the progress dialog is shown,
              // using pendingTrackItem.
              pendingTrackItem = item;
              showDialog(DIALOG_TRACK_PROGRESS);
            }
          }
          break;

        case GROUP_ID_CACHE_AND_PLAY:
          if (playlist != null) {
            final AudioItem item = playlist.getItem(listIndex);
            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
              // Fresh request codes keep this PendingIntent and the nested load one apart from
              // others, since PendingIntents with equal intents and request codes resolve to the
              // same one.
              int requestCode = IdGenerator.nextId();

              // Start playback after downloading.
              Playlist plist = playlist;
              String title = item.title;
              // The play intent handed to the download carries the row index, the playlist id, the
              // manager prefix, the title and a PendingIntent that reloads the playlist file.
              Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", listIndex);
              playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
              if (plist != null) {
                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_ID", plist.playlistId);
              }
              playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_MANAGER_PREFIX", Audio220214_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TITLE", title);
              }
              Intent loadIntent = Audio220214_PlaylistManager.createLoadIntent(this, "Audio220214_playlist.json");
              playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
              PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

              if (autoPlayIntent == null) {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
              else {
                // A bound cache service is called directly; otherwise a DOWNLOAD intent with the
                // same uri and autoplay intent starts it.
                if (audioCacheService != null) {
                  audioCacheService.download(item.uri, false, true, autoPlayIntent);
                }
                else {
                  Intent downloadIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", item.uri);
                  downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT", autoPlayIntent);
                  startService(downloadIntent);
                }
                eventName();
                getActivityTitleForAnalytics();
              }
            }
          }
          break;

        case GROUP_ID_CACHE:
          if (playlist != null) {
            final AudioItem item = playlist.getItem(listIndex);
            if (item != null && item.isDownloadable() && !item.source.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.downloadFile(item.uri);
              }
              else {
                Intent downloadIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
            }
          }
          break;

        case GROUP_ID_CANCEL_DOWNLOAD:
          if (playlist != null && audioCacheService != null) {
            final AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
              audioCacheService.cancelDownload(item.uri);
            }
          }
          break;

        case GROUP_ID_DELETE_CACHED:
          if (playlist != null) {
            final AudioItem item = playlist.getItem(listIndex);
            if (item != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCache(item.uri);
              }
              else {
                Intent intent2 = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent2.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", item.uri);
                startService(intent2);
              }
            }
          }
          break;

        case GROUP_ID_PLAY:
        case GROUP_ID_RESUME:
          playTrack(listIndex);
          eventName();
          getActivityTitleForAnalytics();
          break;

        case GROUP_ID_PAUSE:
          // Pause and stop act only on the row the service is currently playing from this
          // playlist.
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
          }
          break;

        case GROUP_ID_STOP:
          if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(listIndex)) {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);
            Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
          }
          break;

        case GROUP_ID_REPLAY:
          if (audioService != null && playlist != null) {
            boolean reset = false;
            boolean contentIsPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
            // For the row already loaded in the service, playback seeks to 0 and the stored
            // progress resets. For any other row only the stored progress resets, and only with a
            // bound cache service. The list redraws when something was reset.
            boolean playAlreadyLoaded = contentIsPlaying && playlist.isCurrentIndex(listIndex);
            if (playAlreadyLoaded) {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getUriAt(listIndex), 0);
              }
              reset = true;
            }
            else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getUriAt(listIndex), 0);
              reset = true;
            }

            if (reset) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;

        default:
          handled = super.onContextItemSelected(menuItem);
      }
    }
    else {
      handled = super.onContextItemSelected(menuItem);
    }
    return handled;
  }

  /**
   * Builds the screen and decides how the playlist arrives: from the manager when the tracks need
   * expansion, or built here from resource arrays otherwise. It also restores the dialog and
   * refresh state saved by onSaveInstanceState and reads the autoplay extras from the launch
   * intent.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio220214_activity_title);

    ViewStub stub = findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      // The controls layout replaces the stub, and the stub is hidden if inflation returns
      // nothing.
      View newFrame = stub.inflate();
      if (newFrame == null) {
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

    ImageButton prev = findViewById(R.id.prev);
    if (prev != null) {
      prev.setOnClickListener(this);
    }
    ImageButton next = findViewById(R.id.next);
    if (next != null) {
      next.setOnClickListener(this);
    }

    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    if (shuffle != null) {
      shuffle.setOnClickListener(this);
    }
    ImageButton repeat = findViewById(R.id.indicator_repeat);
    if (repeat != null) {
      repeat.setOnClickListener(this);
    }

    // Fixed size tells the RecyclerView that adapter changes do not alter its own size.
    recyclerView = findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (fallbackColor == -1) {
      fallbackColor = AppInfo.getDefaultTextId(this);
    }

    boolean gettingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml      = savedInstanceState.getString("LastBad7Html");

      pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
      // A saved pending item means a metadata fetch was running when the state was saved.
      gettingTrackInfo = pendingTrackItem != null;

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
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    boolean playAfterLoading = false;
    Intent activityIntent = getIntent();
    if (activityIntent != null) {
      autoPlayTrackIndex = activityIntent.getIntExtra("AutoPlayTrack", -1);
      playAfterLoading = activityIntent.getBooleanExtra("fromNotification", false);
    }
    // First-track autoplay is only for a fresh start that was not opened from a notification. A
    // first launch gives true; a rotation, which has saved state, gives false; a notification
    // launch gives false.
    autoPlayPending = savedInstanceState == null && !playAfterLoading;

    // If the manager is already loading or expanding, no new request is sent, and the answer to
    // the running one is left to playlistReceiver. Only the flags are set, and an expansion in
    // progress shows the refresh progress.
    if (!Audio220214_PlaylistManager.isLoadingOrExpanding(this)) {

      playlistExpandable = Playlist.isExpandable(this, R.array.Audio220214_track_types, R.array.Audio220214_track_files);

      if (playlistExpandable) {
        needRefreshAction = true;

        boolean maintainCacheDir = !showingTrackInfo && !gettingTrackInfo;
        // 86400000 ms is 24 hours; 0 is passed instead when a track info dialog is open or being
        // fetched.
        long maxAgeMilli = maintainCacheDir ? 86400000L : 0L;
        loadPlaylist(maxAgeMilli);
      }
      else {

        // Create a playlist from the hard-coded tracks.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.storageKey = "Audio220214/playlist_693459_417767_220214";
        expander = expander.loadFromResources(this, R.array.Audio220214_track_files, R.array.Audio220214_track_titles, R.array.Audio220214_track_descriptions, R.array.Audio220214_track_types);
        expander.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // Built synchronously here, so the list shows at once without a round trip through the
        // manager.
        playlist = expander.build();

        refreshAdapter();
      }
    }
    else {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio220214_track_types, R.array.Audio220214_track_files);
        needRefreshAction = playlistExpandable;
      }

      if (Audio220214_PlaylistManager.isExpanding(this)) {
        setRefreshProgress();
      }
    }

    // Volume keys on this screen adjust the music stream.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this,  (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      rotation = display.getRotation();
    }
    // Theme colors are applied now; palette colors follow if onToolbarSwatchReady is called.
    applyToolbarColors(-1);
  }

  /**
   * These are managed dialogs: showDialog calls this once per id and reuses the dialog until
   * removeDialog, and onPrepareDialog runs on every show. Closing the info dialog clears
   * showingTrackInfo. Cancelling the progress dialog cancels the running task, clears the pending
   * state and removes the dialog, so the next show builds a new one.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    switch (id) {
      case DIALOG_TRACK_INFO:
        {
          LayoutInflater inflater = LayoutInflater.from(this);
          trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
          AlertDialog.Builder builder = new AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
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
          });
          return builder.create();
        }
      case DIALOG_TRACK_PROGRESS:
        {
          ProgressDialog dialog = new ProgressDialog(this);
          dialog.setMessage(getString(R.string.getting_track_info));
          dialog.setIndeterminate(true);
          dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
              if (pendingTask != null) {
                pendingTask.cancel(true);
                pendingTask = null;
                pendingTrackItem = null;
                removeDialog(DIALOG_TRACK_PROGRESS);
              }
            }
          });
          return dialog;
        }
    }

    return super.onCreateDialog(id);
  }

  /**
   * Keeps the refresh item only when needRefreshAction is set, and applies a progress request made
   * before the menu existed. The share item is either forced onto the bar with an icon or removed.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (showShareAction) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshInProgress) {
        setRefreshProgress();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Delegates to the superclass's three-argument overload, passing the inflater.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * A delayed ad load reloads the content ad into the same layout that onCreate used.
   */
  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Cancels any running metadata task, drops the service reference and stops the blinker before
   * the superclass tears down.
   */
  @Override
  protected void onDestroy() {
    if (pendingTask != null) {
      pendingTask.cancel(true);
      pendingTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    if (textBlinker != null) {
      textBlinker.stop();
    }
    super.onDestroy();
  }

  /**
   * Refresh saves the list position and then expands the playlist again. Share prefers the
   * service's now-playing text and its current item's uri, falls back to describing the local
   * current row, and finally to a message naming the app. The repeat items go to the superclass
   * when no playlist is loaded.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = true;

    switch (item.getItemId()) {

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;

      case R.id.refresh:
        savePlaylistState();
        expandPlaylist();
        eventName();
        getActivityTitleForAnalytics();
        break;

      case R.id.repeat_mode_all:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        else {
          handled = super.onOptionsItemSelected(item);
        }
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        else {
          handled = super.onOptionsItemSelected(item);
        }
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        else {
          handled = super.onOptionsItemSelected(item);
        }
        break;

      case R.id.share:
        {
          String mText = "";
          if (audioService != null && audioService.hasCurrentTrack()) {
            String title = audioService.getNowPlayingText();
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
              mText = getString(R.string.listening_to, title);
            }

            AudioItem item1 = audioService.getCurrentItem();
            if (item1 != null && item1.hasShareableUri()) {
              if (mText.length() > 0) {
                mText = mText + " ";
              }
              mText = mText + item1.uri;
            }
          }
          else if (playlist != null && playlist.getCurrentIndex() != -1) {
            mText = describeTrack(playlist.getCurrentItem());
          }

          // Empty text covers having no track anywhere, and a service track with no usable title
          // or uri.
          if (mText.length() == 0) {
            mText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackColor));
          }

          Intent share = new Intent(Intent.ACTION_SEND);
          share.setType("text/plain");
          share.putExtra(Intent.EXTRA_TEXT, mText);
          startActivity(share);
        }
        break;

      case R.id.shuffle_mode_off:
        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        // The shuffle menu items also reach the superclass after the mode is applied.
        handled = super.onOptionsItemSelected(item);
        break;

      case R.id.shuffle_mode_on:
        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = super.onOptionsItemSelected(item);
        break;

      case R.id.stop:
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(stopIntent);
        }
        break;

      default:
        handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  /**
   * The list position and playback state are saved on every pause, and nonConfigRetained returns
   * to false.
   */
  @Override
  protected void onPause() {
    super.onPause();
    savePlaylistState();
    nonConfigRetained = false;
  }

  /**
   * Runs before each show. For the info dialog, it copies the fields into the views and hides the
   * heading, rule and text of each empty section. For the progress dialog, it starts the fetch
   * that fits pendingTrackItem: stream metadata for live streams, tags read through an asset file
   * descriptor for assets, or tags over HTTP otherwise. On success, the callbacks close the
   * progress dialog and open the info dialog.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO:
        if (showingTrackInfo && trackInfoView != null) {

          TextView titleText = trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // A missing title shows track_has_no_title.
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              titleText.setText(trackInfoTitle);
            }
            else {
              titleText.setText(getString(R.string.track_has_no_title));
            }
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistRule = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (artistHeading != null) {
              artistHeading.setVisibility(View.VISIBLE);
            }
            if (artistRule != null) {
              artistRule.setVisibility(View.VISIBLE);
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
            if (artistRule != null) {
              artistRule.setVisibility(View.GONE);
            }
            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          View albumRule = trackInfoView.findViewById(R.id.album_line);
          TextView albumText = trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (albumHeading != null) {
              albumHeading.setVisibility(View.VISIBLE);
            }
            if (albumRule != null) {
              albumRule.setVisibility(View.VISIBLE);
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
            if (albumRule != null) {
              albumRule.setVisibility(View.GONE);
            }
            if (albumText != null) {
              albumText.setVisibility(View.GONE);
            }
          }

          View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          View yearRule = trackInfoView.findViewById(R.id.year_line);
          TextView yearText = trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (yearHeading != null) {
              yearHeading.setVisibility(View.VISIBLE);
            }
            if (yearRule != null) {
              yearRule.setVisibility(View.VISIBLE);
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
            if (yearRule != null) {
              yearRule.setVisibility(View.GONE);
            }
            if (yearText != null) {
              yearText.setVisibility(View.GONE);
            }
          }

          View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }
            if (shoutcastRule != null) {
              shoutcastRule.setVisibility(View.VISIBLE);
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
            if (shoutcastRule != null) {
              shoutcastRule.setVisibility(View.GONE);
            }
            if (shoutcastText != null) {
              shoutcastText.setVisibility(View.GONE);
            }
          }

          View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          View descriptionRule = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionRule != null) {
              descriptionRule.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // Restore the previous scroll position.
              final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // Posting defers the scroll until after layout, so the restored offset applies to
                // a measured view.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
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
            if (descriptionRule != null) {
              descriptionRule.setVisibility(View.GONE);
            }
            if (descriptionText != null) {
              descriptionText.setVisibility(View.GONE);
            }
          }
        }
        break;

      case DIALOG_TRACK_PROGRESS:
        {
          final AudioItem item = pendingTrackItem;
          if (item != null) {
            if (item.source.isLiveStream()) {
              // A url recorded as failing is not fetched again; the dialog opens with
              // TrackInfo.empty(), which shows the title only.
              if (hasChangedHtml(item.uri)) {
                pendingTrackItem = item;  // For restoring the dialog after rotation.
                MetadataFetchTask task = new MetadataFetchTask(new StreamInfoListener(this, item));
                pendingTask = task;
                task.execute(new String[]{item.uri});
              }
              else {
                showTrackInfo(item, TrackInfo.empty());
              }
            }
            else {
              pendingTrackItem = item;

              MetadataCallback listener2 = new TagsCallback(this, item);

              if (item.isAsset()) {
                AssetMetadataTask task2 = new AssetMetadataTask(listener2);
                pendingTask = task2;

                try {
                  String asset = item.uri;
                  if (playlist == null) {
                    throw new IOException("Playlist not loaded");
                  }
                  String folder = playlist.folder;
                  // Asset paths are relative to the playlist folder when one is set: folder tracks
                  // and uri a.mp3 give tracks/a.mp3.
                  if (folder != null && !"".equals(folder)) {
                    asset = folder + "/" + asset;
                  }
                  // openFd throws IOException when the asset cannot be opened, which leads to the
                  // title-only dialog.
                  AssetFileDescriptor descriptor = getAssets().openFd(asset);
                  task2.execute(new AssetFileDescriptor[]{descriptor});
                }
                catch (IOException e) {
                  e.printStackTrace();
                  pendingTask = null;
                  pendingTrackItem = null;
                  // The dialog is replaced by the title-only info from a posted runnable rather than
                  // from inside onPrepareDialog itself.
                  if (handler != null) {
                    handler.post(new TitleOnlyRunnable(this, item));
                  }
                }
              }
              else {
                HttpMetadataTask task = new HttpMetadataTask(listener2);
                pendingTask = task;
                task.execute(new String[]{item.uri});
              }
            }
          }
          else {
            // With no pending item, for example after a restore without one, the progress dialog
            // is closed with a toast.
            if (handler != null) {
              handler.post(new InfoErrorRunnable(this));
            }
          }
        }
        break;
    }
  }

  /**
   * Checks the shuffle and repeat submenu entries that match the stored modes, so the menu agrees
   * with the indicators even before a playlist loads.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem checkedItem = subMenu.findItem(getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (checkedItem != null) {
          checkedItem.setChecked(true);
        }
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        int checkedId = R.id.repeat_mode_off;
        switch (getRepeatMode()) {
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

  /**
   * True only for a non-null url that differs from the last one whose fetch failed; a null url
   * gives false.
   */
  private boolean hasChangedHtml(String htmlPage) {
    return htmlPage != null && !htmlPage.equals(lastBadHtml);
  }

  /**
   * Binds to AudioService with the START action unless it is bound or already binding;
   * serviceStarting stays set until onStop, so repeated starts do not bind twice. The three local
   * receivers are registered once each, guarded by their fields, and onStop unregisters them. The
   * controls are then synced, and show the idle state while the service is not yet connected.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !serviceStarting) {
      serviceStarting = true;
      Intent audioIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.START", null, this, AudioService.class);
      audioIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
      bindService(audioIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioReceiver == null) {
      IntentFilter mainFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED");
      mainFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
      mainFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED");
      mainFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED");
      mainFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR");
      mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        localBroadcastManager.registerReceiver(audioReceiver, mainFilter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter mainFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET");
      mainFilter.addAction("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR");
      mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        localBroadcastManager.registerReceiver(ringtoneReceiver, mainFilter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter mainFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.broadcast.PLAYLIST_LOADED");
      mainFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      mainFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.broadcast.PLAYLIST_SAVED");
      mainFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      mainFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220214.PlaylistManager.broadcast.ERROR");
      mainFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        localBroadcastManager.registerReceiver(playlistReceiver, mainFilter);
      }
    }

    updateSeekBarUi();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. Then it
   * cancels the cache task, unbinds, unregisters the receivers and drops the cached views, so the
   * next start finds them again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable && !Audio220214_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // unbindService is also called while a bind is still pending, which withdraws that connection.
    if (serviceBound || serviceStarting) {
      unbindService(serviceConnection);
      serviceBound = false;
      serviceStarting = false;
    }
    if (audioReceiver != null) {
      localBroadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      localBroadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      localBroadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  /**
   * Only expandable playlists react. A manager status of EXPANDED expands again, SAVED reloads the
   * file with a 24-hour maximum age, and other statuses do nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.onActivityRestart();
      PlaylistStatus status = Audio220214_PlaylistManager.readStatus(this);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  /**
   * Marks that the activity is being recreated for a configuration change.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    nonConfigRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The request code is the set-as kind passed to requestPermissions. A grant sets the pending row
   * as that sound type. A denial or an empty result sets nothing, and in every case the stored
   * request is cleared.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
    permissionRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Saves everything onCreate reads back: the fetch in progress, the last failing url, the dialog
   * contents, the refresh flags and the title. The dialog's scroll offset is read from the live
   * view only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

    if (showingTrackInfo && trackInfoView != null) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
   * A swatch of -1 leaves the controls background unchanged. The text color is applied either way,
   * and applyToolbarColors treats -1 as "use the theme".
   */
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    if (swatchColor != -1) {
      toolbarColor = swatchColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      if (musicControls != null) {
        musicControls.setBackgroundColor(toolbarColor);
      }
    }
    applyToolbarColors(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Receives stream metadata results for one item and holds the activity directly. A result is
   * passed to showTrackInfo, which posts the dialog work to the activity's handler.
   */
  static final class StreamInfoListener implements MetadataFetchTask.TrackInfoListener {

      final Audio220214 owner;
      final AudioItem item;

      @Override
      public final void onTrackInfo(TrackInfo info)
      {
          owner.showTrackInfo(item, info);
      }

      @Override
      public final void onError(String url, int code)
      {
          // Only codes -3 and -1 keep the url in lastBadHtml; other error codes are ignored.
          if (code == -3 || code == -1)
          {
              owner.lastBadHtml = url;
          }
      }

      StreamInfoListener(Audio220214 owner, AudioItem item)
      {
          this.owner = owner;
          this.item = item;
      }
  }

  /**
   * Tag result for a local or HTTP item. It closes the progress dialog and clears the pending
   * fetch. It fills the artist, album and year from the tags, or blanks them when metadata is
   * null, keeps the item's title and description, and opens the info dialog at the top.
   */
  static final class TagsCallback implements MetadataCallback {

      final Audio220214 owner;
      final AudioItem item;

      @Override
      public final void onMetadata(TrackMetadata metadata)
      {
          owner.removeDialog(DIALOG_TRACK_PROGRESS);
          owner.pendingTask = null;
          owner.pendingTrackItem = null;
          owner.trackInfoTitle = item.title;
          if (metadata != null)
          {
              owner.trackInfoArtist = metadata.artist;
              owner.trackInfoAlbum = metadata.album;
              owner.trackInfoYear = metadata.year;
          } else
          {
              owner.trackInfoArtist = "";
              owner.trackInfoAlbum = "";
              owner.trackInfoYear = "";
          }
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = item.description;
          owner.trackInfoScrollY = 0;
          owner.showingTrackInfo = true;
          owner.showDialog(DIALOG_TRACK_INFO);
      }

      TagsCallback(Audio220214 owner, AudioItem item)
      {
          this.owner = owner;
          this.item = item;
      }
  }

  /**
   * Opens the info dialog with only the item's title and description; used when the asset file
   * cannot be opened.
   */
  static final class TitleOnlyRunnable implements Runnable {

      final Audio220214 owner;
      final AudioItem item;

      @Override
      public final void run()
      {
          owner.removeDialog(DIALOG_TRACK_PROGRESS);
          owner.pendingTask = null;
          owner.pendingTrackItem = null;
          owner.trackInfoTitle = item.title;
          owner.trackInfoArtist = "";
          owner.trackInfoAlbum = "";
          owner.trackInfoYear = "";
          owner.trackInfoShoutcast = "";
          owner.trackInfoDescription = item.description;
          owner.trackInfoScrollY = 0;
          owner.showingTrackInfo = true;
          owner.showDialog(DIALOG_TRACK_INFO);
      }

      TitleOnlyRunnable(Audio220214 owner, AudioItem item)
      {
          this.owner = owner;
          this.item = item;
      }
  }

  /**
   * Closes the progress dialog and reports that track info is unavailable; used when no pending
   * item exists.
   */
  static final class InfoErrorRunnable implements Runnable {
      final Audio220214 owner;

      @Override
      public final void run()
      {
          owner.removeDialog(DIALOG_TRACK_PROGRESS);
          Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }

      InfoErrorRunnable(Audio220214 owner)
      {
          this.owner = owner;
      }
  }

  /**
   * Reconciles the cache service's record for every playlist row with the files on disk and with
   * current playback, off the UI thread. It returns true when any record changed, and
   * onPostExecute then redraws the list unless the task was cancelled. The loop stops early on
   * cancellation. It reads the activity's playlist and services directly and needs a playlist and
   * a bound cache service to do any work.
   */
  final class PlaylistCacheSyncTask extends AsyncTask<Object, Void, Boolean> {
    Audio220214 activity;

    @Override
    protected final Boolean doInBackground(Object... params) {
      Playlist currentPlaylist = activity.playlist;
      boolean updateListView = false;
      if (currentPlaylist != null && activity.audioCacheService != null) {
        boolean keepCached = CachePreferences.isCacheEnabled();
        boolean cacheAllEpisodes = CachePreferences.isQueueEnabled();
        if (activity.audioService != null) {
          boolean cachedContentPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When another playlist is playing, currentItem is a placeholder item rather than null,
          // so isSameTrack() always receives an item.
          AudioItem currentItem = cachedContentPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              boolean isCurrentItem = item.isSameTrack(currentItem);
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cache = activity.audioCacheService.getCacheItem(url);
                if (cache.downloaded) {
                  // A record flagged as downloaded keeps the flag only while caching is enabled
                  // and its file exists; otherwise the flag is cleared.
                  if (!(keepCached && activity.cachedFileExists(cache.fileName))) {
                    activity.audioCacheService.setDownloaded(url, false);
                    updateListView = true;
                  }
                }
                else if (cache.state == CacheItem.CacheState.DOWNLOADED) {
                  // A DOWNLOADED state without the flag is settled: the flag is set when caching
                  // is enabled and the file is present, and otherwise the state is reset to NONE.
                  if (keepCached && activity.cachedFileExists(cache.fileName)) {
                    activity.audioCacheService.setDownloaded(url, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                  updateListView = true;
                }

                CacheItem.CacheState state = cache.state;
                // With the queue preference on, queued items that are downloadable and not live
                // start downloading.
                if (cacheAllEpisodes && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.source.isLiveStream()) {
                    activity.audioCacheService.downloadFile(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!cachedContentPlaying || !isCurrentItem)) {
                  // Rows still marked playing or streaming that are not the service's current item
                  // from this playlist become STOPPED.
                  activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                  updateListView = true;
                }
              }

              // The current item becomes STREAMING or PLAYING while playing, and PAUSED while
              // paused; in any other service state its record is left unchanged.
              if (cachedContentPlaying && isCurrentItem) {
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying()) {
                  playState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
                }
                else {
                  if (!activity.audioService.isPaused()) {
                    continue;
                  }
                  playState = CacheItem.CacheState.PAUSED;
                }
                activity.audioCacheService.setStatus(url, playState);
                updateListView = true;
              }
            }
          }
        }
        else {
          // Without a service, only the downloaded flags are reconciled, using the same rules as
          // the branch above.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String url = item.uri;
              if (activity.audioCacheService.isTracked(url)) {
                CacheItem cache = activity.audioCacheService.getCacheItem(url);
                if (cache.downloaded) {
                  if (keepCached && activity.cachedFileExists(cache.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setDownloaded(url, false);
                }
                else {
                  if (cache.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (keepCached && activity.cachedFileExists(cache.fileName)) {
                    activity.audioCacheService.setDownloaded(url, true);
                  }
                  else {
                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                  }
                }
                updateListView = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService cache = activity.audioCacheService;
      }
      return new Boolean(updateListView);
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Boolean update) {
      // No redraw after cancellation, when nothing changed, or when the list view is gone.
      if (!isCancelled() && update && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

}
