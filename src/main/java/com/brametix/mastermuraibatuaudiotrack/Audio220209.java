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
import android.graphics.Color;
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
 * Acts as the click listener for the control buttons and as the row-click and context-menu
 * listener that refreshPlaylistAdapter passes to PlaylistAdapter; onClick tells each control apart
 * by its view id.
 */
public class Audio220209
             extends AndromoActivity
             implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
  private static boolean sEnabled = true;

  /**
   * Static, so one helper serves every instance; isParentReachable asks it with the key
   * "material".
   */
  private static AndromoActivity.ActivityHelper sParentChecker = new AndromoActivity.ActivityHelper();

  protected RecyclerView playlistView;
  protected LinearLayoutManager layoutManager;
  /**
   * Assigned in playerConnection.onServiceConnected and cleared only in onDestroy, not on
   * disconnect. Every use checks it for null because UI callbacks can arrive before the bind
   * completes.
   */
  private AudioService audioService;
  /**
   * serviceBound turns true only once the connection callback runs, while serviceStarted marks
   * that bindService was already requested. onStart skips binding when either is set and onStop
   * unbinds when either is set, so one bind is matched by one unbind.
   */
  private boolean serviceBound = false;
  private boolean serviceStarted = false;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * One-shot requests set in onCreate; autoPlayTrack holds an index from the launching intent, or
   * -1. Each fires in onServiceConnected or refreshPlaylistAdapter, whichever first finds the
   * playlist and the service present together.
   */
  private boolean autoPlay;
  private int autoPlayTrack = -1;
  private Playlist playlist;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private ImageButton pauseButton;
  private ImageButton playButton;
  private SeekBar seekBar;
  /**
   * Set when the track-type and file resources describe a playlist the manager must expand. It
   * decides whether onRestart reloads and onStop saves, and it survives recreation through the
   * saved bundle.
   */
  private boolean playlistExpandable;
  /**
   * refreshMenuItem exists only while the refresh action is kept. refreshAnimating records an
   * animation requested before the menu was built so onCreateOptionsMenu can start it, and
   * needRefreshAction decides whether the refresh item stays in the menu.
   */
  private MenuItem refreshMenuItem;
  private boolean refreshAnimating;
  private boolean needRefreshAction;
  /**
   * True from onRetainCustomNonConfigurationInstance until this instance's next onPause.
   */
  private boolean retainedInstance;
  /**
   * Capability switches read when building and handling the row context menu and the options menu.
   * They start true, and no code in this class reassigns them.
   */
  private boolean canSetRingtone = true;
  private boolean canSetNotificationSound = true;
  private boolean canSetAlarmSound = true;
  private boolean canShare = true;
  private boolean showShareAction = true;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType streamType = PlayerType.STREAM;
  /**
   * Phase of the elapsed-time blink: each blinker tick shows the label when this is true, hides it
   * when false, then flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Created lazily by showToast and reused, so a new message replaces the one already on screen.
   */
  private Toast toast = null;
  /**
   * Display rotation captured in onCreate; stays -1 if no display is returned.
   */
  private int rotation = -1;
  private int toolbarColor;
  /**
   * ARGB ints whose 0xDF alpha keeps the default white slightly translucent. applyThemeColors
   * replaces accentColor, used for the playback controls and labels, and tintColor, used for the
   * inactive shuffle and repeat indicators.
   */
  private int accentColor = 0xDFFFFFFF;
  private int tintColor = 0xDFFFFFFF;
  
  /**
   * Built with the no-argument constructor, so it posts to the looper of the thread that
   * constructed the activity; metadata results and fallbacks run their dialog changes through it.
   */
  private final Handler handler = new Handler();

  /**
   * Last text handed to setTrackTitle. It is kept in the saved bundle and compared with the
   * no_track string to decide whether the title may be overwritten.
   */
  private String statusText;
  /**
   * Pending sound request: the code (1 ringtone, 2 notification, 3 alarm) and the row index, both
   * -1 when nothing is pending. They must outlive the confirm dialog, the settings screen and the
   * system permission prompt, and every exit path resets them to -1.
   */
  private int pendingRequestCode = -1;
  private int pendingItemIndex = -1;
  /**
   * Set by cacheConnection; cacheBound and cacheStatusListener follow its connect and disconnect
   * callbacks.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private AudioCacheListener cacheStatusListener;
  /**
   * onStop cancels it and drops the reference, so its loop over the playlist stops early.
   */
  private CacheSyncTask cacheSyncTask;
  private LocalBroadcastManager localBroadcastManager;
    
  /**
   * String resource id for the app name used in share text; onCreate fills it while it is still
   * -1.
   */
  int appNameId = -1;
  
  /* Track info variables */
  
  private View trackInfoView;       // The custom layout for the track info dialog
  /**
   * Contents of the track-info dialog. showTrackInfo or the metadata callbacks fill them,
   * onPrepareDialog renders them for dialog 2, and onSaveInstanceState keeps them across
   * recreation; an empty string hides its section.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True while dialog 2 is meant to be visible; the dialog's OK and cancel handlers reset it.
   */
  boolean showingTrackInfo;
  /**
   * Non-null while a fetch runs. onSaveInstanceState stores it, and on restore onCreate treats its
   * presence as a pending track-info request.
   */
  AudioItem gettingTrackItem;       // Track item for which we are getting metadata
  TrackInfoTask metadataTask;       // The background task that fetches track metadata
  /**
   * Holds the stream url recorded by Audio220209ItemCallback.onError. isNewMetadata compares each
   * live-stream url against it, and volatile makes a write from any thread visible to those reads.
   */
  volatile String lastMetadataHtml;

  /**
   * Builds share text. It starts with the title, then puts album, artist and year in parentheses
   * separated by commas, skipping empty parts, then adds a space and the uri when the item has a
   * shareable one. For title "Song", no album, artist "Band" and year "1999", the inner text is
   * "Song (Band, 1999)". An untitled item contributes only its uri and a null item an empty
   * string, before the result is wrapped in the listening_to format.
   */
  private String buildNowPlayingText(AudioItem item)
  {
    String itemText = "";
    
    if ((item != null) && (item.title != null) && (item.title.length() > 0))
    {
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasAlbum = (album != null) && (album.length() > 0);
      boolean hasArtist = (artist != null) && (artist.length() > 0);
      boolean hasYear = (year != null) && (year.length() > 0);
      
      itemText = item.title;
      
      if (hasAlbum || hasArtist || hasYear)
        itemText += " (";
      
      // Artist and year follow an album after commas. Without an album, the first part present
      // needs no leading comma, hence the two branches.
      if (hasAlbum)
      {
        itemText = itemText + album;
        if (hasArtist)
          itemText += ", " + artist;
        if (hasYear)
          itemText += ", " + year;
      }
      else
      {
        if (hasArtist)
        {
          itemText += artist;
          if (hasYear)
            itemText += ", " + year;
        }
        else if (hasYear)
          itemText += year;
      }
      
      if (hasAlbum || hasArtist || hasYear)
        itemText += ")";
      
      if (item.hasShareableUri())
      {
        if (itemText.length() > 0)
          itemText += " ";
        
        itemText += item.uri;
      }
    }
    else if (item != null)
    {
      // Item has no title; use its URI if there is one
      
      if ((item.uri != null) && (item.uri.length() > 0))
        itemText = item.uri;
    }
    
    // An empty itemText still yields the bare listening_to text; the share handler in
    // onContextItemSelected detects exactly that result and substitutes the app name.
    return getString(R.string.listening_to, itemText);
  }
  
  /**
   * Second step of setting a sound; codes 1, 2 and 3 are the same numbers as the context menu
   * groups. With the write-external-storage permission already granted, the sound is set at once.
   * Otherwise the request is first explained in a confirm dialog or sent straight to the system,
   * and onRequestPermissionsResult finishes it.
   */
  private void requestStoragePermission(int requestCode, int itemIndex)
  {
    // Stored before any prompt, because the dialog listener and onRequestPermissionsResult run
    // later and read these fields rather than the arguments.
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;

    int hasWritePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                              Manifest.permission.WRITE_EXTERNAL_STORAGE);
    if (hasWritePermission != PackageManager.PERMISSION_GRANTED)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(getString(R.string.file_save_permission_request),
            new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int button)
            {
              switch (button)
              {
                case DialogInterface.BUTTON_POSITIVE:
                  // Uses the stored code, so the system's answer comes back to the matching case
                  // in onRequestPermissionsResult.
                  ActivityCompat.requestPermissions(Audio220209.this,
                      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                      pendingRequestCode);
                  break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                  // Just clears the request
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
                  break;
              }
            }
          },
          new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingItemIndex = -1;
          }
        });
      }
      else
      {
        // No explanation needed; request the permission
            
        ActivityCompat.requestPermissions(this,
            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
            requestCode);
      }
    }
    else
    {
      // Permission has already been granted
      
      switch (requestCode)
      {
        // Maps the code to a RingtoneManager type; any other code sets nothing but still clears
        // the pending fields below.
        case 1:
          startSetRingtone(itemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          startSetRingtone(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          startSetRingtone(itemIndex, RingtoneManager.TYPE_ALARM);
          break;
      }
      
      pendingRequestCode = -1;
      pendingItemIndex = -1;
    }
  }
  
  /**
   * Asks the playlist manager to load the saved JSON playlist, passing the file name and a maximum
   * age in milliseconds. onCreate and onRestart normally pass 86400000, which is 24 × 60 × 60 ×
   * 1000, one day. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which makes
   * PlaylistManagerReceiver expand the playlist instead.
   */
  private void startPlaylistLoad(long maxAgeMillis)
  {
    Intent loadIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.action.LOAD",
        null, this, Audio220209_PlaylistManager.class);
    loadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
        "Audio220209_playlist.json");
    loadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(loadIntent);
  }
  
  /**
   * Result path for live streams, reached through Audio220209ItemCallback. It clears the
   * running-task state, then posts the dialog switch to the handler. There the progress dialog 3
   * is removed, the info fields are filled and dialog 2 is shown.
   */
  void showTrackInfo(final AudioItem item, final TrackInfo result)
  {
    metadataTask = null;
    gettingTrackItem = null;
    
    if (handler != null)
    {
      // The dialog contents are filled in by onPrepareDialog()

      handler.post(new Runnable()
      {
        @Override
        public void run()
        {
          removeDialog(3);

          String shoutcast;

          // A null result, or the object TrackInfo.empty() returns (compared by reference), leaves
          // only the item's title and description. Otherwise the title gains the stream's song
          // title after a blank line, and the server status forms five lines: online or offline
          // from status, current and unique listeners, peak, maximum, and bitrate.
          if ((result != null) && (result != TrackInfo.empty()))
          {
            String eol = System.getProperty("line.separator");
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                item.title + eol + eol + result.getSongTitle() :
                item.title;
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eol +
                        getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol +
                        getString(R.string.metadata_peak_listeners, result.peakListeners) + eol +
                        getString(R.string.metadata_max_listeners, result.maxListeners) + eol +
                        getString(R.string.metadata_bitrate, result.bitrate);
          }
          else
          {    
            trackInfoTitle = item.title;
            shoutcast = "";
          }

          trackInfoShoutcast = shoutcast;
          // Streams carry no tag data, so artist, album and year are blanked and their sections
          // hidden.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          // A newly shown dialog starts scrolled to the top; only a restore through onCreate keeps
          // a saved offset.
          trackInfoScrollY = 0;
          
          showingTrackInfo = true;
          showDialog(2);

          isNewMetadata(item.uri);
        }
      });
    }
  }

  // Set shuffle mode
  
  private void setShuffleMode(Playlist.ShuffleMode newShuffleMode, String toastMessage)
  {
    // The local playlist is reordered here; the service's playlist gets its own decision below
    // because it may be a separate instance.
    if (playlist != null)
    {
      playlist.shuffleMode = newShuffleMode;
      
      if (newShuffleMode == Playlist.ShuffleMode.SHUFFLE)
        playlist.shuffle();
    }
    
    Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
    
    if (servicePlaylist != null)
    {
      servicePlaylist.shuffleMode = newShuffleMode;
      
      // With no local playlist there is nothing to compare against, so the service's list is
      // shuffled in any case.
      if  ((newShuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
          ((playlist != null) ? !servicePlaylist.hasSameOrder(playlist) : true))
      {
        // Shuffle the service playlist only if it is not a list of the same files in the same order
        
        servicePlaylist.shuffle();
      }
    }
    
    updateShuffleIndicator(newShuffleMode);

    // Stored by enum name and read back with valueOf in getShuffleMode; commit writes to disk
    // before returning.
    SharedPreferences prefs = getPlaylistPrefs();
    
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      
      if (ed != null)
      {
        ed.putString("PLAYLIST_MODE", newShuffleMode.name());
        ed.commit();
      }
    }
    
    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }
  
  private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
  {
    // Shuffle on only recolors the current drawable in the accent color; off restores the plain
    // shuffle icon in the dimmer tint color.
    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    
    if (shuffle != null)
    {
      switch (shuffleMode)
      {
        case SHUFFLE:
          shuffle.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
          
        case SEQUENTIAL:
        default:
          shuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  // Set repeat mode
  
  private void setRepeatMode(Playlist.RepeatMode newRepeatMode, String toastMessage)
  {
    // Applies the mode to the service, the local playlist, the indicator and the stored
    // preference, so getRepeatMode reports it from now on whichever playlist is loaded later.
    if (audioService != null)
      audioService.setRepeatMode(newRepeatMode);
    
    if (playlist != null)
      playlist.repeatMode = newRepeatMode;
    
    updateRepeatIndicator(newRepeatMode);

    SharedPreferences prefs = getPlaylistPrefs();
    
    if (prefs != null)
    {
      SharedPreferences.Editor ed = prefs.edit();
      
      if (ed != null)
      {
        ed.putString("REPEAT_MODE", newRepeatMode.name());
        ed.commit();
      }
    }

    if ((toastMessage != null) && (toastMessage.length() > 0))
      showToast(toastMessage);
  }
  
  /**
   * True only while the bound service plays the same playlist as this screen. Seeking, the
   * play/pause state and every AudioServiceReceiver update depend on it.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return (audioService != null) && (playlist != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist());
  }
  
  /**
   * True for a non-null string that differs from lastMetadataHtml. For a live stream's url, false
   * means that url is the one recorded by the last -3 or -1 error, and onPrepareDialog then shows
   * empty info instead of fetching again.
   */
  private boolean isNewMetadata(String html)
  {
    return (html != null) && !html.equals(lastMetadataHtml);
  }

  // Checks whether a cached file exists for the given cache path
  
  private boolean isCachedFileAvailable(String path)
  {
    // The cache service first resolves the path, then the file is checked on disk. With no cache
    // service, or a null or empty path, the answer is false without touching the file system.
    // CacheSyncTask calls it from its background loop.
    return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
        new File(audioCacheService.getCachePath(path)).exists();
  }

  // Asks the user to allow this app to modify system settings
  
  private void requestWriteSettingsPermission(int requestCode, int itemIndex)
  {
    // First step when the app may not yet modify system settings. Once the user confirms, the
    // system's manage-write-settings screen opens for this package with request code 50, and
    // onActivityResult resumes the pending request from there.
    pendingRequestCode = requestCode;
    pendingItemIndex = itemIndex;
    
    showConfirmDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int button)
      {
        switch (button)
        {
          case DialogInterface.BUTTON_POSITIVE:
          {
            // Send user to the Settings screen to change the permission
            
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 50);
          }
          break;

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // Do nothing but clear the pending request codes
            
            pendingRequestCode = -1;
            pendingItemIndex = -1;
            break;
        }
      }
    },
    new DialogInterface.OnCancelListener()
    {
      @Override
      public void onCancel(DialogInterface dialog)
      {
        // Just clears the pending request codes
        
        pendingRequestCode = -1;
        pendingItemIndex = -1;
      }
    });
  }
  
  // Syncs a loaded playlist with the service
  
  private void syncPlaylistWithService(Playlist loadedPlaylist)
  {
    // Runs when a loaded or expanded playlist arrives. If the service is busy with some other
    // playlist, it is left alone. Otherwise the loaded list takes the service's current track
    // index and playback state and is then installed in the service.
    if ((audioService != null) && (loadedPlaylist != null))
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      
      if (servicePlaylist != null)
      {
        Playlist.resetShared();
        
        // Index reconciliation is skipped when the service's list already matches the current one;
        // only the playback state is copied then.
        if (!servicePlaylist.matches(playlist))
        {
          // Leave the service alone if it plays a different playlist
          
          if (!servicePlaylist.isSamePlaylist(loadedPlaylist))
            return;

          // The service's index is trusted only when it points at the item the service is actually
          // playing. Otherwise that item is searched for in the loaded list, first as an item and
          // then by uri; an item at index 4 in the service that now sits at index 2 ends with 2.
          // No item gives -1, and an index that isValidIndex rejects leaves the loaded list's
          // index unchanged.
          int currentTrack = servicePlaylist.getCurrentIndex();

          if ((currentTrack == -1) ||
              !AudioItem.areSame(servicePlaylist.getItem(currentTrack), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            
            if (currentItem != null)
            {
              currentTrack = loadedPlaylist.indexOf(currentItem);

              if (currentTrack == -1)
                currentTrack = loadedPlaylist.indexOfUri(currentItem.uri);
            }
            else
              currentTrack = -1;
          }

          if (loadedPlaylist.isValidIndex(currentTrack))
            loadedPlaylist.setCurrentIndex(currentTrack);
        }

        // Set the playlist state to the current state of the service
        
        loadedPlaylist.playbackState = audioService.getPlaybackState();
      }
      
      // Also reached when the service had no playlist at all, which simply installs the loaded
      // one.
      audioService.setPlaylist(loadedPlaylist);
      audioService.startIndex = 0;
    }
  }
  
  // Shows a toast message.
  // If a toast message is already being shown, changes the text; this
  // allows shuffle/repeat mode messages to be replaced immediately
  
  private void showToast(String message)
  {
    // Null or empty messages show nothing and leave any visible toast as it is.
    if ((message != null) && (message.length() > 0))
    {
      if (toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      
      if (toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }
  
  // A color of -1 (Color.WHITE) means that the colors are taken from the toolbar theme
  
  private void applyThemeColors(int color)
  {
    // When theme colors are requested but the toolbar theme attribute resolves to 0, accentColor
    // keeps its previous value, initially 0xDFFFFFFF.
    if (color == Color.WHITE)
    {
      int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
      
      if (toolbarTheme != 0)
      {
        color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
        accentColor = color;
      }
    }
    else
      accentColor = color;
    
    // tintColor is derived from the accent, so it must be computed after it; with no toolbar theme
    // it equals the accent.
    tintColor = accentColor;
    
    int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
    
    if (toolbarTheme != 0)
      tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, toolbarTheme), accentColor);

    ImageView playIcon = findViewById(R.id.play);
    
    if (playIcon != null)
      playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    
    ImageView pauseIcon = findViewById(R.id.pause);
    
    if (pauseIcon != null)
      pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    TextView trackTitle = findViewById(R.id.track_title);
    
    if (trackTitle != null)
      trackTitle.setTextColor(accentColor);
    
    TextView timeCurrent = findViewById(R.id.time_current);
    
    if (timeCurrent != null)
      timeCurrent.setTextColor(accentColor);
    
    ImageView prevIcon = findViewById(R.id.prev);
    
    if (prevIcon != null)
      prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

    ImageView nextIcon = findViewById(R.id.next);
    
    if (nextIcon != null)
      nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    
    // The indicators get tintColor here, but updateShuffleIndicator and updateRepeatIndicator
    // switch an active mode to accentColor when they next run.
    ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
    
    if (shuffleIcon != null)
      shuffleIcon.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);
      
    ImageView repeatIcon = findViewById(R.id.indicator_repeat);
    
    if (repeatIcon != null)
      repeatIcon.setColorFilter(tintColor,PorterDuff.Mode.SRC_IN);

    TextView timeTotal = findViewById(R.id.time_total);
    
    if (timeTotal != null)
      timeTotal.setTextColor(accentColor);
  }
  
  /**
   * Final step of setting a sound, reached once the permissions are settled. It needs mounted
   * external storage, a playlist, a valid row and an item that is not a live stream, and it
   * refuses the ringtone type on devices without telephony; each failure shows a long toast
   * instead. On success SetRingtoneService receives the item, the playlist folder and the
   * RingtoneManager type; SetRingtoneReceiver accepts that service's RINGTONE_SET and ERROR
   * broadcasts.
   */
  private void startSetRingtone(int trackNumber, int type)
  {
    String state = Environment.getExternalStorageState();

    if (Environment.MEDIA_MOUNTED.equals(state))
    {
      Playlist localPlaylist = playlist;
      
      if (localPlaylist != null)
      {
        AudioItem item = localPlaylist.isValidIndex(trackNumber) ?
            localPlaylist.getItem(trackNumber) : null;
            
        if (item != null)
        {
          if (!item.source.isLiveStream())
          {
            // Ringtones can't be set on devices without telephony
            
            if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE))
              Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            else
            {
              Intent itemIntent = new Intent(this, SetRingtoneService.class);
              itemIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_ITEM", item);
              itemIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.AUDIO_FOLDER", localPlaylist.folder);
              itemIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_TYPE", type);
              startService(itemIntent);
            }
          }
          else
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
        else
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
      else
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
    else
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
          Toast.LENGTH_LONG).show();
  }

  private void setTotalTime(String totalTime)
  {
    // Looks the view up once and caches it for later calls.
    if (totalTimeView == null)
      totalTimeView = findViewById(R.id.time_total);
    
    if (totalTimeView != null)
      totalTimeView.setText(totalTime);
  }
  
  // Starts a track by index
  
  private void playTrackAt(int index)
  {
    // Moves the local cursor, hands this playlist to the service and sends the service a play
    // intent carrying the index. Nothing is sent when the adapter has no item at that index or no
    // service reference exists yet.
    if (playlist != null)
      playlist.setCurrentIndex(index);
    
    PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
    AudioItem item = (adapter != null) ? adapter.getItem(index) : null;
    
    if ((item != null) && (audioService != null))
    {
      // The audio service must reference the current playlist instance
      
      audioService.setPlaylist(playlist);
      audioService.startIndex = 0;
      audioService.setAutoStart(false);
      
      Intent itemIntent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      itemIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", index);
      startService(itemIntent);

      // Dropping the cached title view makes updatePlayerUi rewrite the title with the service's
      // now-playing text.
      trackTitleView = null;
      
      // Without a live connection the same intent is used to bind; the UI then refreshes in
      // onServiceConnected rather than here.
      if (!serviceBound)
      {
        serviceStarted = true;
        bindService(itemIntent, playerConnection, BIND_AUTO_CREATE);
      }
      else
        updatePlayerUi();
    }
  }

  // Called when the player connects to the service
  
  private ServiceConnection playerConnection = new ServiceConnection()
  {
    // Stores the service and brings the UI and both playlists in line with it. A service with an
    // empty playlist receives this one. A service holding the same playlist makes the activity and
    // adapter switch to the service's instance, so both act on one object.
    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
      // The binder carries a reference to the service, read here; the null checks below allow for
      // get() returning null.
      audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
      serviceBound = true;

      updatePlayerUi();

      // Blink the elapsed time if the current playlist is paused
      
      if ((audioService != null) && isPlayingCurrentPlaylist())
      {
        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
          if (blinker != null) blinker.start();
      }

      if ((playlist != null) && (audioService != null))
      {
        Playlist servicePlaylist = audioService.getPlaylist();
        
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
        {
          // The service has no playlist loaded
          
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          audioService.setAutoStart(false);
        }
        else if (playlist.isSamePlaylist(servicePlaylist))
        {
          // The service has the same playlist loaded; use its instance
          
          playlist = servicePlaylist;
          
          audioService.startIndex = 0;
          audioService.setAutoStart(false);

          PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
          if (adapter != null)
            adapter.setPlaylist(servicePlaylist);
        }

        // A track requested by the launching intent takes precedence over plain autoplay. Both are
        // cleared so they fire only once. Either plays only if the service is stopped, or paused on
        // another playlist.
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        boolean mayPlay = audioService.isStopped() || (audioService.isPaused() && !samePlaylist);
        if (autoPlayTrack >= 0)
        {
          if (mayPlay)
            playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlay = false;
        }
        else if (autoPlay)
        {
          if (mayPlay)
            playTrackAt(0);
          autoPlay = false;
        }
      }
      
      // Indicators come from the stored preferences, not from the service's playlist.
      updateShuffleIndicator(getShuffleMode());
      updateRepeatIndicator(getRepeatMode());
    }
    
    @Override
    public void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };
  
  /**
   * On connect it stores the cache service, sets its current cache file, and starts preloading
   * this screen's cache file by name. On disconnect it also drops the status listener.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
    {
      @Override
      public void onServiceConnected(ComponentName name, IBinder service)
      {
        audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
        cacheBound = true;
        audioCacheService.setCurrentFile("audio_cache.dat");
        audioCacheService.preloadCache("Audio220209_cache.dat");
      }
      
      @Override
      public void onServiceDisconnected(ComponentName name)
      {
        cacheBound = false;
        cacheStatusListener = null;
      }
    };
  
  // Stops blinking the current time indicator

  private void stopBlinking()
  {
    // Forces the label visible after stopping, so a blink cycle never leaves it hidden.
    if (blinker != null && currentTimeView != null)
    {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  // Blinks the current time indicator
  
  private BlinkTimer blinker = new BlinkTimer(new Runnable()
  {
    // Each tick applies the current phase and flips it: with blinkVisible false, the first tick
    // hides the label and the next shows it.
    @Override
    public void run()
    {
      if (currentTimeView != null)
      {
        if (blinkVisible)
          currentTimeView.setVisibility(View.VISIBLE);
        else
          currentTimeView.setVisibility(View.INVISIBLE);

        blinkVisible = !blinkVisible;
      }
    }
  });
  
  /**
   * Polls the service once per second through seekBar.postDelayed while it plays, writing the
   * position to the bar and the elapsed label. The chain ends on the first run after playback
   * stops, or when the seek bar or service is gone.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public void run()
    {
      if (audioService != null)
      {
        if (seekBar != null)
        {
          int position = audioService.getCurrentPosition();
          
          // -1 means the service reports no position; the label then reads 0:00.
          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          
          // Repeats once per second while playing
    
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);
        }
      }
    }
  };

  /**
   * Returns "audio_event", the lower-cased type name with a suffix.
   */
  private static String getEventName()
  {
    return "Audio".toLowerCase() + "_event";
  }

  // Returns the name of the specified ringtone type
  
  private String getRingtoneTypeName(int type)
  {
    // Display name used in error toasts. Any type other than the three RingtoneManager constants
    // throws IllegalArgumentException, and every caller passes one of those three.
    switch (type)
    {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
    }
  }
  
  /**
   * Records the text in statusText even when the view is missing, so saved state and later
   * no_track comparisons still see it.
   */
  private void setTrackTitle(String title)
  {
    statusText = title;

    if (trackTitleView == null)
      trackTitleView = findViewById(R.id.track_title);

    if (trackTitleView != null)
      trackTitleView.setText(title);
  }

  /**
   * Rebuilds the playlist from the resource arrays through the playlist manager. A template
   * carrying the storage key, the current modes and the owner class goes into the manager's static
   * slot. The EXPAND intent that follows carries the resource ids and asks for a save afterwards.
   * PLAYLIST_EXPANDED later brings the result back and stops the refresh animation started here.
   */
  private void expandPlaylist()
  {
    Intent startIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Audio220209_PlaylistManager.class);
    
    // Template for the playlist to be expanded
    
    Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
    
    builder.storageKey = "Audio220209/playlist_693459_417767_220209";
    builder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
    builder.shuffleMode = getShuffleMode();
    builder.repeatMode = getRepeatMode();
    builder.ownerClassName = getClass().getName();
    
    Audio220209_PlaylistManager.setSharedPlaylist(builder.build());
    
    startIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILES_RES_ID", R.array.Audio220209_track_files);
    startIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio220209_track_titles);
    startIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio220209_track_descriptions);
    startIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio220209_track_types);
    startIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME", "Audio220209_playlist.json");
    startIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(startIntent);
    startRefreshAnimation();
  }

  // Either we create the adapter and assign it to the RecyclerView,
  // or we just assign the current playlist to the existing adapter
  
  private void refreshPlaylistAdapter()
  {
    // With no list view there is nothing to fill. The adapter is built once, with this activity as
    // each of its first three arguments; later calls only swap its playlist. The saved top row is
    // then restored and any pending one-shot autoplay runs.
    if (playlistView == null) return;

    if (playlistView.getAdapter() == null)
    {
      playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                                    R.layout.audio_list_row_audio220209));
    }
    else
    {
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

      if (adapter != null)
        adapter.setPlaylist(playlist);
    }

    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    
    if (prefs != null)
    {
      // listIndex is the first fully visible row saved by savePlaylistState; 0 when nothing was
      // saved.
      int topIndex = prefs.getInt("listIndex", 0);
      
      if (layoutManager != null)
        layoutManager.scrollToPosition(topIndex);
    }

    // Needed as well as the same check in onServiceConnected because the playlist can arrive after
    // the service connects. An explicit track is tried before plain autoplay, and autoPlay is
    // cleared either way.
    if ((playlist != null) && (audioService != null))
    {
      // Playback starts only if the service is stopped, or paused on a different
      // playlist. A paused service on this playlist keeps its position.
      if (autoPlayTrack >= 0)
      {
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrackAt(autoPlayTrack);
        
        autoPlayTrack = -1;
      }
      else
      {
        // Returning early skips nothing: autoPlay is already false.
        if (!autoPlay)
          return;
        
        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist))
          playTrackAt(0);
      }
      
      autoPlay = false;
    }
  }
  
  private SharedPreferences getPlaylistPrefs()
  {
    // A named file, so the shuffle and repeat preferences stay apart from the activity's own
    // getPreferences file that holds the list position.
    return getSharedPreferences("com.brametix.mastermuraibatuaudiotrack.AudioActivity", MODE_PRIVATE);
  }
  
  private Playlist.RepeatMode getRepeatMode()
  {
    // The stored name defaults to OFF, so the fallback chain below applies only when no
    // preferences object is returned. A stored name that is not a RepeatMode constant makes
    // valueOf throw IllegalArgumentException.
    Playlist.RepeatMode repeatMode = null;
    SharedPreferences prefs = getPlaylistPrefs();
    
    if (prefs != null)
      repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE",
                       Playlist.RepeatMode.OFF.name()));
    
    if (repeatMode == null)
    {
      if (playlist != null)
        repeatMode = playlist.repeatMode;
      else if (audioService != null)
        repeatMode = audioService.getRepeatMode();
      else
        repeatMode = Playlist.RepeatMode.OFF;
    }
    
    return repeatMode;
  }
  
  private Playlist.ShuffleMode getShuffleMode()
  {
    // Same scheme as getRepeatMode, with SEQUENTIAL as the default.
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPlaylistPrefs();
    
    if (prefs != null)
      shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE",
                      Playlist.ShuffleMode.SEQUENTIAL.name()));

    if (shuffleMode == null)
    {
      if (playlist != null)
        shuffleMode = playlist.shuffleMode;
      else if (audioService != null)
        shuffleMode = audioService.getShuffleMode();
      else
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
    }

    return shuffleMode;
  }
  
  // Saves the index of the first completely visible item
  // (Else the first item, using index 0)
  
  private void savePlaylistState()
  {
    // Writes the first fully visible row, plus the local playlist's playback state and current
    // index, to the activity's private preferences. It runs on pause and before a manual refresh.
    if (layoutManager != null)
    {
      int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      // NO_POSITION, as with an empty list, is saved as row 0.
      if (startIndex == RecyclerView.NO_POSITION)
        startIndex = 0;

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

      if (prefs != null)
      {
        SharedPreferences.Editor ed = prefs.edit();

        if (ed != null)
        {
          ed.putInt("listIndex", startIndex);

          if (playlist != null)
          {
            ed.putString("playerState", playlist.playbackState.name());
            ed.putInt("currentTrack", playlist.getCurrentIndex());
          }

          ed.commit();
        }
      }
    }
  }

  private boolean canWriteSettings()
  {
    // From API 23, writing system settings needs a user grant checked with
    // Settings.System.canWrite; earlier releases have no such runtime check.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
      return Settings.System.canWrite(this);
    else
      return true;
  }

  private boolean hasTelephony()
  {
    // A missing telephony service counts as telephony present; the only false answer is a phone
    // type of PHONE_TYPE_NONE.
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  // If the menu item does not exist yet, the animation starts once it does
  
  private void startRefreshAnimation()
  {
    // Expands the refresh item's action view when the item exists. Otherwise refreshAnimating
    // remembers the request, and onCreateOptionsMenu starts it once the item is created.
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);

    refreshAnimating = refreshMenuItem == null;
  }
  
  private void stopRefreshAnimation()
  {
    // Also clears any deferred start, so a later menu build does not restart it.
    if (refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);

    refreshAnimating = false;
  }
  
  private void updatePlayerUi()
  {
    // Looked up on every call because onStop drops the reference.
    seekBar = findViewById(R.id.seekbar);
    
    if (seekBar != null)
    {
      // Live mode enables seeking, takes duration and position from the service and starts
      // polling. Any other state, including no service, resets the controls to an idle no-track
      // look.
      if ((audioService != null) && isPlayingCurrentPlaylist())
      {
        seekBar.setEnabled(true);
        
        if (audioService.hasCurrentTrack())
        {
          // The maximum is set before the progress, so the position is measured against this
          // track's duration.
          seekBar.setMax(audioService.getDuration());
          
          // The title is rewritten only when the cached view was dropped, nothing was shown yet,
          // or it reads no_track; otherwise the shown title is left alone.
          if ((trackTitleView == null) ||
              (statusText == null) ||
               statusText.equals(getString(R.string.no_track)))
          {
            setTrackTitle(audioService.getNowPlayingText());
          }

          int position = audioService.getCurrentPosition();

          if (position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(TimeFormatter.format(position));
          }
          else
          {
            seekBar.setProgress(0);
            setCurrentTime("0:00");
          }

          int duration = audioService.getDuration();
          setTotalTime((duration != -1) ? TimeFormatter.format(duration): "0:00");

          // Starts the one-second progress chain; progressUpdater keeps reposting itself while
          // playback lasts.
          if (audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000);      // milliseconds
        }
        else
          seekBar.setProgress(0);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
          {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
              // Only drags by the user seek; setProgress calls from this code arrive with fromUser
              // false and so never feed back into seekTo.
              if ((fromUser) && (audioService != null))
              {
                // Seeking is only valid if the service is playing this playlist

                if (isPlayingCurrentPlaylist())
                  audioService.seekTo(progress);

                // The label follows the thumb even when the service plays another playlist and no
                // seek is sent.
                setCurrentTime(TimeFormatter.format(progress));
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
      }
      else
      {
        // Make sure no signs of activity are present
        
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTime("0:00");
        setTotalTime("0:00");
        setTrackTitle(getString(R.string.no_track));
        // Stops a pause blink left over from an earlier state.
        stopBlinking();

        // Rows are redrawn so none keeps a playing or paused look.
        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
  
  /**
   * Saves the current playlist as JSON through the manager's static slot and a SAVE intent; the
   * resulting PLAYLIST_SAVED broadcast needs no handling. onStop calls it for expandable
   * playlists, and PLAYLIST_LOADED calls it after syncing.
   */
  private void savePlaylist()
  {
    Intent saveIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.action.SAVE", 
        null, this, Audio220209_PlaylistManager.class);
    
    saveIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.FILENAME",
        "Audio220209_playlist.json");
    
    // Passes the playlist to be saved
    
    Audio220209_PlaylistManager.setSharedPlaylist(playlist);
    
    startService(saveIntent);
  }
    
  /**
   * Routes control taps by view id. Play sends the local current index, or 0 without a playlist.
   * Previous and next go to the service only while it plays this playlist; otherwise they just
   * move the local cursor and redraw the rows, or toast when there is no playlist. Shuffle toggles
   * between two modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null)
    {
      int id = view.getId();
      
      if (id == R.id.play)
      {
        if (audioService != null)
        {
          // The service gets this playlist first, so the index in the intent refers to it.
          audioService.setPlaylist(playlist);
          audioService.startIndex = 0;
          
          Intent itemIntent = new Intent(audioService.getPlayAction(), null, 
                                         this, audioService.getClass());
          itemIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX",
              (playlist != null) ? playlist.getCurrentIndex() : 0);
          // Player type 0 matches what onStart sends when binding and what the download-then-play
          // intent carries.
          itemIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
          startService(itemIntent);
          
          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause)
      {
        if (audioService != null)
        {
          Intent itemIntent = new Intent(audioService.getPauseAction(), null,
                                         this, audioService.getClass());
          startService(itemIntent);
        }
      }
      else if (id == R.id.stop)
      {
        if (audioService != null)
        {
          Intent itemIntent = new Intent(audioService.getStopAction(), null, 
              this, audioService.getClass());
          startService(itemIntent);
        }
      }
      else if (id == R.id.prev)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent itemIntent = new Intent(audioService.getPreviousAction(), null, 
              this, audioService.getClass());
          startService(itemIntent);
        }
        else
        {
          if ((playlist != null))
          {
            playlist.moveToPrevious();
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.next)
      {
        if (isPlayingCurrentPlaylist())
        {
          Intent itemIntent = new Intent(audioService.getNextAction(), null, 
              this, audioService.getClass());
          startService(itemIntent);
        }
        else
        {
          if ((playlist != null))
          {
            playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      }
      else if (id == R.id.indicator_shuffle)
      {
        // getShuffleMode reads the stored preference, so the toggle follows what was last saved
        // rather than the service's own state.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        else
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
      else if (id == R.id.indicator_repeat)
      {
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
   * OFF uses the plain repeat icon in the dim tint. ONE_TRACK switches to the repeat-one icon and
   * ALL_TRACKS keeps the plain icon, both in the accent color, so icon and color together show the
   * mode.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
  {
    ImageView repeat = findViewById(R.id.indicator_repeat);

    if (repeat != null)
    {
      switch (repeatMode)
      {
        case OFF:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
          
        case ONE_TRACK:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;
          
        case ALL_TRACKS:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
          repeat.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
          break;

        default:
          repeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
          break;
      }
    }
  }
  
  private void updatePlayPauseButtons(boolean isPlaying)
  {
    // The pause button shows only when the service plays and plays this playlist; once both views
    // are found, exactly one of the two buttons is visible after each call.
    boolean playing = isPlaying && isPlayingCurrentPlaylist();
    
    if (playButton == null)
      playButton = findViewById(R.id.play);
    
    if (playButton != null)
    {
      if (playing)
        playButton.setVisibility(View.GONE);
      else
        playButton.setVisibility(View.VISIBLE);
    }
    
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    
    if (pauseButton != null)
    {
      if (playing)
        pauseButton.setVisibility(View.VISIBLE);
      else
        pauseButton.setVisibility(View.GONE);
    }
  }
  
  // Shows the user an OK/Cancel dialog box
  
  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
      DialogInterface.OnCancelListener cancelListener)
  {
    // One listener serves both buttons, told apart by DialogInterface.BUTTON_POSITIVE or
    // BUTTON_NEGATIVE; dismissing with back reaches the cancel listener instead.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, listener)
      .setNegativeButton(android.R.string.cancel, listener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
  
  /**
   * Same lazy lookup as setTotalTime. Unlike the title view and seek bar, onStop does not clear
   * this reference.
   */
  private void setCurrentTime(String currentTime)
  {
    if (currentTimeView == null)
      currentTimeView = findViewById(R.id.time_current);
    if (currentTimeView != null)
      currentTimeView.setText(currentTime);
  }

  @Override
  public void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0)
      return;

    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }
  
  /**
   * Each entry stores its action in the group id and the row position in the item id, and
   * onContextItemSelected decodes both. Track info is offered only for a real item, and the
   * ringtone entry only on devices with telephony.
   */
  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int position)
  {
    if ((playlist != null) && playlist.isValidIndex(position))
    {
      AudioItem item = playlist.getItem(position);
      
      if (item != null)
      {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
      }
      else
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);

      if (canSetRingtone && hasTelephony())
        contextMenu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
      if (canSetNotificationSound)
        contextMenu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
      if (canSetAlarmSound)
        contextMenu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      if (canShare)
        contextMenu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
    }
  }
  
  /**
   * Activity title and type reported through the base class's analytics hooks.
   */
  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Audio220209_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Audio";
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    return getResources().getStringArray(R.array.activity_000_classes);
  }
  
  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }
  
  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }
  
  /**
   * Delegates to the shared static helper.
   */
  @Override
  protected boolean isParentReachable()
  {
    return sParentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }
  
  /**
   * Request code 50 is the return from the manage-write-settings screen. If the grant now holds
   * and a request is pending, it continues with the storage permission step using the stored code
   * and row; otherwise the pending request is dropped. Every result is still passed to the base
   * class.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (requestCode == 50)
    {
      if (canWriteSettings())
      {
        // Retry the request
        
        if ((pendingRequestCode != -1) && (pendingItemIndex != -1))
          requestStoragePermission(pendingRequestCode, pendingItemIndex);
      }
      else
      {
        // Just clears the request
        pendingRequestCode = -1;
        pendingItemIndex = -1;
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
   * Handles context menu actions: the item id is the row position and the group id the action.
   * Groups 1 to 3 need the write-settings grant before the storage permission. A listed group
   * whose conditions fail still reaches the final return true after its break, so only unknown
   * groups and position -1 go to the base class.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item)
  {
    int position = item.getItemId();
    
    if (position != -1)
    {
      int group = item.getGroupId();
      
      switch (group)
      {
        case 1:   // Ringtone
          if (canSetRingtone)
          {
            if (canWriteSettings())
              requestStoragePermission(1, position);
            else
              requestWriteSettingsPermission(1, position);
            
            return true;
          }
          break;
        case 2:   // Notification sound
          if (canSetNotificationSound)
          {
            if (canWriteSettings())
              requestStoragePermission(2, position);
            else
              requestWriteSettingsPermission(2, position);

            return true;
          }
          break;
        case 3:   // Alarm sound
          if (canSetAlarmSound)
          {
            if (canWriteSettings())
              requestStoragePermission(3, position);
            else
              requestWriteSettingsPermission(3, position);
            
            return true;
          }
          break;
        case 4:   // Share
          if (canShare)
          {
            Intent shareIntent = null;
            
            if (playlist != null)
            {
              AudioItem audioItem = playlist.getItem(position);
              
              if (audioItem != null)
              {
                // When the item yields no text, the result equals listening_to with an empty
                // argument, and the app name is used instead.
                String shareText = buildNowPlayingText(audioItem);
                if (shareText.equals(getString(R.string.listening_to, "")))
                  shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
              }
              else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            if (shareIntent != null)
            {
              startActivity(shareIntent);
              return true;
            }
          }
          break;
        case 6:   // Track info
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null)
            {
              audioItem.source.isLiveStream();
              gettingTrackItem = audioItem;
              // Shows the progress dialog; its onPrepareDialog starts the fetch for
              // gettingTrackItem.
              showDialog(3);
            }
          }
          break;
        case 11:  // Download now, then play
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            
            // Download-then-play: a play intent for this row is wrapped in a PendingIntent and
            // handed with the uri to the cache service, directly when bound, otherwise through a
            // DOWNLOAD intent with AUTOPLAY true.
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
            {
              // Fresh request codes from IdGenerator keep the system from matching an existing
              // PendingIntent for the same service, whose old extras it would otherwise reuse with
              // flags 0.
              int requestCode = IdGenerator.nextId();
              Playlist localPlaylist = playlist;
              String title = audioItem.title;

              Intent playIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.PLAY", null, 
                  this, AudioService.class);
              playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TRACK_INDEX", position);
              playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

              if (localPlaylist != null)
                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_ID", localPlaylist.playlistId);

              playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_MANAGER_PREFIX",
                                  Audio220209_PlaylistManager.getActionPrefix());

              if ((title != null) && !title.isEmpty())
                playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.TITLE", title);
              
              // The playlist manager's load intent for the same JSON file travels inside the play
              // intent as a PendingIntent of its own.
              Intent loadIntent = Audio220209_PlaylistManager.createLoadIntent(this, "Audio220209_playlist.json");
              playIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYLIST_LOAD_INTENT",
                  PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
              
              PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
              
              if (autoplayIntent != null)
              {
                if (audioCacheService != null)
                  audioCacheService.download(audioItem.uri, false, true, autoplayIntent);
                else
                {
                  Intent downloadIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null,
                                                     getApplicationContext(), AudioCacheService.class);
                  
                  downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                  downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", true);
                  downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadIntent);
                }
                
                getEventName();
                getActivityTitleForAnalytics();
                return true;
              }

              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              return true;
            }
          }
          
          break;
        case 12:  // Queue download
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.source.isLiveStream())
            {
              // Queues the file without autoplay, directly through the bound service or through a
              // DOWNLOAD intent with AUTOPLAY false.
              if (audioCacheService != null)
                audioCacheService.downloadFile(audioItem.uri);
              else
              {
                Intent downloadIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DOWNLOAD", null,
                                                   getApplicationContext(), AudioCacheService.class);
                
                downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.AUTOPLAY", false);
                startService(downloadIntent);
              }
              
              return true;
            }
          }
          
          break;
        case 13:  // Cancel download
          // Cancelling needs the bound cache service; this branch has no intent fallback.
          if ((playlist != null) && (audioCacheService != null))
          {
            AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null)
            {
              audioCacheService.cancelDownload(audioItem.uri);
              
              return true;
            }
          }
          
          break;
        case 14:  // Play
        case 15:
          playTrackAt(position);
          getEventName();
          getActivityTitleForAnalytics();
          return true;
        case 16:  // Pause
          // Pause and stop act only on this playlist's current row, and only while the service
          // plays this playlist.
          if ((audioService != null) && (playlist != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent itemIntent = new Intent(audioService.getPauseAction(), null, 
                this, audioService.getClass());
            startService(itemIntent);
            
            return true;
          }

          break;
        case 17:  // Stop
          if ((audioService != null) && (playlist != null) &&
              playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
          {
            audioService.startIndex = 0;
            audioService.setAutoStart(false);

            Intent itemIntent = new Intent(audioService.getStopAction(), null, 
                this, audioService.getClass());
            startService(itemIntent);
            
            return true;
          }

          break;
        case 18:  // Restart from the beginning
          if ((audioService != null) && (playlist != null))
          {
            // Restart resets the stored progress for the row's uri and, if the row is the
            // service's current track, seeks it to 0. Rows are redrawn only if something changed.
            boolean changed = false;
            
            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
            {
              audioService.startIndex = 0;
              audioService.setAutoStart(false);
              audioService.seekTo(0);
              
              if (audioCacheService != null)
                audioCacheService.setProgress(playlist.getUriAt(position), 0);
              
              changed = true;
            }
            else if (audioCacheService != null)
            {
              audioCacheService.setProgress(playlist.getUriAt(position), 0);
              changed = true;
            }
            
            if (changed)
            {
              RecyclerView.Adapter adapter = playlistView.getAdapter();
              if (adapter != null)
                adapter.notifyDataSetChanged();
            }
          }
          
          break;
        case 19:  // Delete from cache
          if (playlist != null)
          {
            AudioItem audioItem = playlist.getItem(position);
            
            if (audioItem != null)
            {
              if (audioCacheService != null)
                audioCacheService.deleteCache(audioItem.uri);
              else
              {
                Intent cacheIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.AudioCache.action.DELETE", null,
                                                getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
              }
              
              return true;
            }
          }
          
          break;
        default:
          return super.onContextItemSelected(item);
      }
      
      return true;
    }
    
    return super.onContextItemSelected(item);
  }
  
 
  /**
   * Builds the screen and decides how the playlist arrives. The broadcast manager is fetched first
   * because onStart registers receivers with it. Buttons, the list and restored dialog and refresh
   * state are set up next. Then, unless the playlist manager is already loading, an expandable
   * playlist is loaded from its saved file and any other is built at once from the resource
   * arrays.
   */
  @Override 
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio220209_activity_title);

    ViewStub stub = findViewById(R.id.music_controls);
    
    if (stub != null)
    {
      stub.setLayoutResource(R.layout.music_controls);
      // NO_ID lets the inflated root keep the id from its own layout instead of taking one from
      // the stub.
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();

      if (inflated == null)
        stub.setVisibility(View.GONE);
    }

    if (playButton == null)
      playButton = findViewById(R.id.play);
    
    if (playButton != null)
      playButton.setOnClickListener(this);
    
    if (pauseButton == null)
      pauseButton = findViewById(R.id.pause);
    
    if (pauseButton != null)
      pauseButton.setOnClickListener(this);
    
    ImageButton prev = findViewById(R.id.prev);
    
    if (prev != null)
      prev.setOnClickListener(this);
    
    ImageButton next = findViewById(R.id.next);
    
    if (next != null)
      next.setOnClickListener(this);
    
    ImageButton shuffle = findViewById(R.id.indicator_shuffle);
    
    if (shuffle != null)
      shuffle.setOnClickListener(this);
    
    ImageButton repeat = findViewById(R.id.indicator_repeat);
    
    if (repeat != null)
      repeat.setOnClickListener(this);
    
    playlistView = findViewById(R.id.recycler);
    // Tells RecyclerView that adapter changes do not change its own size, so it need not
    // re-measure.
    playlistView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    playlistView.setLayoutManager(layoutManager);
    
    if (appNameId == -1)
      appNameId = AppInfo.getDefaultTextId(this);
    
    // Retrieve state from the bundle

    boolean trackInfoPending = false;
    
    if (savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // A restored in-flight fetch also counts as pending; the load below then uses a maximum age
      // of 0.
      trackInfoPending = showingTrackInfo;
      lastMetadataHtml = savedInstanceState.getString("LastBad7Html");
      gettingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");

      if (gettingTrackItem != null)
        trackInfoPending = true;
      
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      
      statusText = savedInstanceState.getString("StatusText");

      // Restores the title text right away; updatePlayerUi may replace it once the service
      // connects.
      if (statusText != null)
        setTrackTitle(statusText);

      refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent i = getIntent();
    boolean fromNotification = false;

    if (i != null)
    {
      // The launching intent may name a specific track; -1 means none.
      autoPlayTrack = i.getIntExtra("AutoPlayTrack", -1);
      fromNotification = i.getBooleanExtra("fromNotification", false);
    }

    // Autoplay only on a fresh start that did not come from the notification

    autoPlay = (savedInstanceState == null) && !fromNotification;

    // While the manager is already loading, no new load starts. A fresh launch recomputes the
    // expandable flags, and a running expansion keeps the refresh animation going.
    if (!Audio220209_PlaylistManager.isLoading(this))
    {
      playlistExpandable = Playlist.isExpandable(this,
          R.array.Audio220209_track_types,
          R.array.Audio220209_track_files);

      if (playlistExpandable)
      {
        needRefreshAction = true;
        // One day as the maximum age normally; 0 while a track-info dialog is open or being
        // fetched.
        startPlaylistLoad(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
      }
      else
      {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.storageKey = "Audio220209/playlist_693459_417767_220209";

        Playlist.PlaylistExpander resourceBuilder = builder.loadFromResources(this, R.array.Audio220209_track_files,
            R.array.Audio220209_track_titles, R.array.Audio220209_track_descriptions,
            R.array.Audio220209_track_types);
        resourceBuilder.origin = Playlist.PlaylistOrigin.AUTOMATIC;
        resourceBuilder.shuffleMode = getShuffleMode();
        resourceBuilder.repeatMode = getRepeatMode();
        resourceBuilder.ownerClassName = getClass().getName();

        playlist = resourceBuilder.build();
        refreshPlaylistAdapter();
      }
    }
    else
    {
      if (savedInstanceState == null)
      {
        // With no bundle to restore from, the flags are recomputed from the resources.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
            R.array.Audio220209_track_types,
            R.array.Audio220209_track_files);
      }

      if (Audio220209_PlaylistManager.isExpanding(this))
        startRefreshAnimation();
    }
	    
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
    
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    
    if (display != null)
      rotation = display.getRotation();

    // Initial coloring from the toolbar theme; onToolbarSwatchReady may apply other colors later.
    applyThemeColors(Color.WHITE);
  }
  
  /**
   * Managed dialogs. Dialog 2 is the track-info view, created once and refilled by
   * onPrepareDialog; dialog 3 is the indeterminate progress shown while metadata is fetched.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch (id)
    {
      case 2:   // Track info
        // Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its fields
        // and scroll position.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

        android.support.v7.app.AlertDialog.Builder trackInfoDialogBuilder = 
            new android.support.v7.app.AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
              {
                @Override
                public void onClick(DialogInterface dialog, int button)
                {
                  // Clearing the flag stops onSaveInstanceState from recording the dialog as open.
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
              });
            
        return trackInfoDialogBuilder.create();

      case 3:   // Getting track info
        ProgressDialog newDialog = new ProgressDialog(this);
        newDialog.setMessage(getString(R.string.getting_track_info));
        newDialog.setIndeterminate(true);
        
        newDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
        {
          @Override
          public void onCancel(DialogInterface dialog)
          {
            // Kill the metadata task
            
            if (metadataTask != null)
            {
              // cancel(true) may interrupt the task's thread, and removeDialog discards the
              // managed dialog so the next showDialog(3) builds a fresh one. Nothing is cleared
              // when no task is stored.
              metadataTask.cancel(true);
              metadataTask = null;
              gettingTrackItem = null;
              removeDialog(3);
            }
          }
        });
        
        return newDialog;
        
      default:
        return super.onCreateDialog(id);
     }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    
    // The share item is pinned to the toolbar with its icon, or removed entirely.
    if (showShareAction)
    {
      MenuItem altShareItem = menu.findItem(R.id.share);
      
      if (altShareItem != null)
      {
        altShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        if (altShareItem != null)
        {
          altShareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          altShareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else
      menu.removeItem(R.id.share);

    // The refresh item is kept only when needRefreshAction is set; a start requested before the
    // item existed is replayed here.
    if (needRefreshAction)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);

      if (refreshAnimating)
        startRefreshAnimation();
    }
    else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    
    return super.onCreateOptionsMenu(inflater, menu, false);
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    // Loads the content ad again into the same container after the base class's handling.
    super.onDelayedAdLoad();
    
    LinearLayout adLayout = findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout);
  }
  
  /**
   * Cancels a running metadata fetch, clears the in-flight item and the service reference, and
   * stops the blink timer before the base teardown.
   */
  @Override
  protected void onDestroy()
  {
    // Kill the metadata task if the activity is destroyed
    
    if (metadataTask != null)
    {
      metadataTask.cancel(true);
      metadataTask = null;
    }
    
    gettingTrackItem = null;
    audioService = null;
    
    if (blinker != null)
    {
      blinker.stop();
    }

    super.onDestroy();
  }
  
  /**
   * Options menu handling. Refresh saves the list position and re-expands the playlist, and the
   * repeat items act only when a playlist exists. The shuffle items change the mode but leave
   * handled false, so the base class handler also receives them.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    boolean handled = false;
    
    switch (item.getItemId())
    {
      // Only reports through a toast that there is no current track.
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The position is saved first, so refreshPlaylistAdapter can scroll back to it when the
        // expanded list arrives.
        savePlaylistState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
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
        
      case R.id.share:
      {
        // Share text prefers the service's now-playing text unless it is the no_track text, and
        // appends the playing item's shareable uri. Without a current service track it falls back
        // to the playlist's current item, and an empty result becomes the app-name message.
        String currentURL = "";
        
        if ((audioService != null) && audioService.hasCurrentTrack())
        {
          String title = audioService.getNowPlayingText();
          
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track)))
            currentURL = getString(R.string.listening_to, title);
          
          AudioItem playingItem = audioService.getCurrentItem();
          
          if ((playingItem != null) && playingItem.hasShareableUri())
          {
            if (currentURL.length() > 0)
              currentURL += " ";
            
            currentURL += playingItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
        {
          currentURL = buildNowPlayingText(playlist.getCurrentItem());
        }

        if (currentURL.length() == 0)
          currentURL = getString(R.string.listening_to, AppInfo.getAppName(this, appNameId));
        
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, currentURL);
        
        this.startActivity(sendIntent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
       
      case R.id.stop:
      {
        if (audioService != null)
        {
          Intent itemIntent = new Intent(audioService.getStopAction(), null, 
              this, audioService.getClass());
          startService(itemIntent);
        }
        
        handled = true;
      }
      break;

      default:
        break;
    }

    if (!handled)
      return super.onOptionsItemSelected(item);

    return true;
  }
  
  /**
   * Saving on pause keeps the list position for the next refreshPlaylistAdapter.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    retainedInstance = false;
  }
  
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    // Dialog 2 shows the title, or track_has_no_title when it is empty, plus sections for artist,
    // album, year, server status and description. Each section's heading, rule and text are hidden
    // together when its value is null or empty.
    if (id == 2)
    {
      if ((showingTrackInfo) && (trackInfoView != null))
      {
        TextView titleView = trackInfoView.findViewById(R.id.title_text);
        
        if (titleView != null)
        {
          titleView.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
              trackInfoTitle : getString(R.string.track_has_no_title));
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = trackInfoView.findViewById(R.id.artist_text);
        
        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if (artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if (artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if (artistLine != null)
            artistLine.setVisibility(View.GONE);
          if (artistText != null)
            artistText.setVisibility(View.GONE);
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = trackInfoView.findViewById(R.id.album_text);
        
        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if (albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if (albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if (albumLine != null)
            albumLine.setVisibility(View.GONE);
          if (albumText != null)
            albumText.setVisibility(View.GONE);
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = trackInfoView.findViewById(R.id.year_text);
        
        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if (yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if (yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if (yearLine != null)
            yearLine.setVisibility(View.GONE);
          if (yearText != null)
            yearText.setVisibility(View.GONE);
        }
        
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
        
        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if (shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        }
        else
        {
          if (shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if (shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if (shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
        
        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
        {
          if (descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);

          if (descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);

          if (descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            
            // Restore the scroll position once the layout is done

            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
            
            if (scrollView != null)
            {
              // Posted so the scroll applies after the new text has been laid out; an earlier
              // scroll would be limited by the old content height.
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
    else if (id == 3)
    {
      // Dialog 3 starts the fetch that will replace it with dialog 2. Live streams query the
      // stream server unless isNewMetadata rejects the url. Other items read tags from a bundled
      // asset or over HTTP, both reporting to Audio220209MetadataCallback.
      final AudioItem item = gettingTrackItem;
      
      if (item != null)
      {
        if (item.source.isLiveStream())
        {
          // Live streams get their metadata from the stream server

          if (isNewMetadata(item.uri))
          {
            gettingTrackItem = item;
            MetadataFetchTask fetchTask = new MetadataFetchTask(new Audio220209ItemCallback(this, item));
            metadataTask = fetchTask;
            fetchTask.execute(new String[] { item.uri });
          }
          else
            showTrackInfo(item, TrackInfo.empty());
        }
        else
        {
          gettingTrackItem = item;
         
          Audio220209MetadataCallback listener = new Audio220209MetadataCallback(this, item);
          
          if (item.isAsset())
          {
            // Read the tags from the bundled asset
            
            AssetMetadataTask fileTask = new AssetMetadataTask(listener);
            metadataTask = fileTask;
            
            try
            {
              // Assets live under the playlist folder when one is set: folder "music" and uri
              // "a.mp3" give "music/a.mp3".
              String filePath = item.uri;
              String folder = (playlist != null) ? playlist.folder : null;
              
              if ((folder != null) && !"".equals(folder))
                filePath = folder + "/" + filePath;
              
              // openFd throws IOException for a missing asset or one stored compressed, which
              // leads to the fallback below.
              fileTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filePath) });
            }
            catch (IOException e)
            {
              e.printStackTrace();
              metadataTask = null;
              gettingTrackItem = null;

              if (handler != null)
              {
                // Posted, so the dialog swap happens after onPrepareDialog returns; it shows the
                // item's own title and description.
                handler.post(new Audio220209FallbackRunnable(this, item));
              }
            }
          }
          else
          {
            HttpMetadataTask remoteTask = new HttpMetadataTask(listener);
            metadataTask = remoteTask;
            remoteTask.execute(new String[] { item.uri });
          }
        }
      }
      else
      {
        // With no item to fetch, for example after a restore, the progress dialog is removed and
        // the failure is shown. It is posted so the removal happens after preparation finishes.
        if (handler != null)
        {
          handler.post(new Audio220209ErrorRunnable(this));
        }
      }
    }
  }

  /**
   * Each time the menu opens, checks the shuffle and repeat radio entries that match the stored
   * preferences; repeat defaults to the off entry.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    
    if (shuffleItem != null)
    {
      SubMenu subMenu = shuffleItem.getSubMenu();
      
      if (subMenu != null)
      {
        MenuItem checkedItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
            R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    
    if (repeatItem != null)
    {
      SubMenu subMenu = repeatItem.getSubMenu();
      
      if (subMenu != null)
      {
        int checkedId = R.id.repeat_mode_off;
        
        switch (getRepeatMode())
        {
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
        
        if (checkedItem != null)
          checkedItem.setChecked(true);
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Completes a storage permission prompt started for codes 1 to 3, setting the sound for the
   * stored row only when granted. An empty result array, which the system gives for an interrupted
   * request, counts as denied. The pending fields are cleared for every code.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
      case 1:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
          startSetRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    
    pendingRequestCode = -1;
    pendingItemIndex = -1;
  }
  
  /**
   * On return from the background, re-syncs an expandable playlist according to the manager's
   * stored status: EXPANDED reruns the expansion and SAVED reloads the file with a one-day age;
   * other statuses change nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();
    
    if (playlistExpandable)
    {
      AdManager.onActivityRestart();
      
      PlaylistStatus pmStatus = Audio220209_PlaylistManager.readStatus(this);

      if (pmStatus == PlaylistStatus.EXPANDED)
      {
        expandPlaylist();
        return;
      }
      
      if (pmStatus == PlaylistStatus.SAVED)
        startPlaylistLoad(86400000L);
    }
  }
  
  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onResume()
  {
    super.onResume();
  }

  /**
   * Set while the activity is torn down for a configuration change; only onPause clears it.
   */
  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainedInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }
  
  /**
   * Saves everything onCreate reads back. The in-flight item is stored only while a fetch runs.
   * The scroll offset is read from the live dialog only while it is shown; otherwise no offset is
   * written and onCreate restores 0.
   */
  @Override
  public void onSaveInstanceState(Bundle savedInstanceState)
  {
    super.onSaveInstanceState(savedInstanceState);
    
    if (gettingTrackItem != null)
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackItem);
    
    savedInstanceState.putString("LastBad7Html", lastMetadataHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    
    if (showingTrackInfo && (trackInfoView != null))
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      
      if (scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
    savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    savedInstanceState.putString("StatusText", statusText);
  }
  
  /**
   * Binds the playback service once per start and registers the three local receivers only when
   * not already registered. It then paints the controls, which show the idle state until the
   * service connects.
   */
  @Override
  protected void onStart()
  {
    super.onStart();

    streamType = PodcastPreferences.getPlayerType(this);

    if (!serviceBound && !serviceStarted)
    {
      serviceStarted = true;

      // The intent goes to bindService, not startService; BIND_AUTO_CREATE creates the service if
      // it is not running.
      Intent playerIntent = new Intent("com.brametix.mastermuraibatuaudiotrack.audio.action.START", null, this, AudioService.class);
      playerIntent.putExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);
      bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null)
    {
      IntentFilter playerFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED");
      playerFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playerFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED");
      playerFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED");
      playerFilter.addAction("com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR");
      playerFilter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, playerFilter);
    }

    if (setRingtoneReceiver == null)
    {
      IntentFilter setRingtoneFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET");
      setRingtoneFilter.addAction("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR");
      setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
    }

    if (playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
   }

    updatePlayerUi();
  }
  
  /**
   * Undoes onStart. It saves an expandable playlist unless a save is in progress and cancels the
   * cache sync. It unbinds whenever a bind was requested, even if it never connected, unregisters
   * the receivers, and drops cached views so the next start looks them up again.
   */
  @Override
  protected void onStop()
  {
    super.onStop();

    if (playlistExpandable)
    {
      if (!Audio220209_PlaylistManager.isSaving(this))
        savePlaylist();
    }

    if (cacheSyncTask != null)
    {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    
    if (serviceBound || serviceStarted)
    {
      unbindService(playerConnection);
      serviceBound = false;
      serviceStarted = false;
    }

    if (audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    trackTitleView = null;
    seekBar = null;
    // Collapses the refresh action and clears any deferred start.
    stopRefreshAnimation();
  }

  /**
   * A white toolbar color leaves the controls' background unchanged; pagerColor goes to
   * applyThemeColors, where white means taking colors from the toolbar theme.
   */
  @Override
  protected void onToolbarSwatchReady(int toolbarColor, int pagerColor)
  {
    if (toolbarColor != Color.WHITE)
    {
      this.toolbarColor = toolbarColor;
      LinearLayout musicControls = findViewById(R.id.music_controls);
      
      if (musicControls != null)
        musicControls.setBackgroundColor(this.toolbarColor);
    }
    applyThemeColors(pagerColor);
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

  /**
   * Registered in onStart for the SetRingtoneService outcomes; both actions are accepted without
   * any effect on the screen.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent message)
    {
      String action = message.getAction();

      if ("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.RINGTONE_SET".equals(action))
      {
        // No action needed
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.SetRingtoneService.ERROR".equals(action))
      {
        // No action needed
      }
    }
  }
    
  /**
   * Handles the playlist manager's results. LOADED and EXPANDED adopt the manager's shared
   * playlist with the stored modes, sync it with the service and refresh the list; LOADED also
   * saves it and refreshes the player UI. NOT_LOADED falls back to expanding from resources, and
   * ERROR with ERROR_EXPANDING stops the refresh animation.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent message)
    {
      boolean updating;
      String action = message.getAction();

      if ("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Only hand the playlist to the service if it plays no other playlist
        
        updating = !((audioService == null) ||
             (audioService.getPlaylist() != null) &&
             !audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        // The stored shuffle and repeat modes, read before the swap, override whatever the shared
        // playlist carries.
        Playlist sharedPlaylist = Audio220209_PlaylistManager.getSharedPlaylist();
        if (sharedPlaylist != null)
        {
          playlist = sharedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          // Writes the loaded playlist back to the JSON file through the manager.
          savePlaylist();

          if (updating)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
          
          updatePlayerUi();

          // Gives the same pause blink as onServiceConnected when the playlist arrives after the
          // connection.
          if (audioService != null && isPlayingCurrentPlaylist())
          {
            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
              if (blinker != null)
                blinker.start();
          }
        }
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        // As in the LOADED branch, computed before `playlist` is replaced: true when a service
        // exists and has no playlist, or has the same playlist as the old local one. A null
        // service gives false, and so does a service playing another playlist.
        updating = !((audioService == null) ||
             (audioService.getPlaylist() != null) &&
             !audioService.getPlaylist().isSamePlaylist(playlist));

        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();

        Playlist sharedPlaylist = Audio220209_PlaylistManager.getSharedPlaylist();
        if (sharedPlaylist != null)
        {
          playlist = sharedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          syncPlaylistWithService(playlist);
          refreshPlaylistAdapter();
          updateShuffleIndicator(getShuffleMode());
          updateRepeatIndicator(getRepeatMode());

          if (updating)
          {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
          }
        }

        stopRefreshAnimation();
      }
      else if (!"com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
               "com.brametix.mastermuraibatuaudiotrack.Audio220209.PlaylistManager.broadcast.ERROR".equals(action))
      {
        // SAVED needs no handling, so only ERROR reaches here. Its STATUS extra is parsed with
        // valueOf, which throws for a name that is not a PlaylistStatus constant.
        String playlistStatusName = message.getStringExtra("com.brametix.mastermuraibatuaudiotrack.PlaylistManager.extra.STATUS");
        
        if (playlistStatusName != null)
        {
          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusName);

          switch (playlistStatus)
          {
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
  
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent message)
    {
    }
  }
  
  // Updates the UI when the background service reports changes
  
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    /**
     * STATE_CHANGED sets buttons, time, title and blinking for each PlaybackState and redraws the
     * rows. POSITION_CHANGED moves the bar, NOW_PLAYING_TEXT_CHANGED sets the title, ERROR shows
     * its message as the title, and TRACK_CHANGED has no effect.
     */
    @Override
    public void onReceive(Context context, Intent message)
    {
      String action = message.getAction();

      // Don't update the UI if the service is not playing the current playlist
      if (!isPlayingCurrentPlaylist())
        return;

      if ("com.brametix.mastermuraibatuaudiotrack.broadcast.STATE_CHANGED".equals(action))
      {
        String state = message.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.STATE");
        message.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.PLAYER_TYPE", 0);

        // The state extra is parsed with PlaybackState.valueOf, which throws for a missing or
        // unknown name.
        switch (AudioService.PlaybackState.valueOf(state))
        {
          case Preparing:
            if (audioService != null)
              setTrackTitle(audioService.getNowPlayingText());

            // Preparing already shows the pause button and resets the time, so the controls read
            // as playing before sound starts.
            updatePlayPauseButtons(true);
            stopBlinking();

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTime("0:00");
            break;

          case Stopped:
            // onStop may have dropped the bar, so it is looked up again.
            if (seekBar == null)
              seekBar = findViewById(R.id.seekbar);

            if (seekBar != null)
              seekBar.setProgress(0);

            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();

            // A stopped track blanks the title, but an existing no_track text stays.
            if ((statusText != null) &&
                 !statusText.equals(getString(R.string.no_track)))
            {
              setTrackTitle("");
            }
            break;

          case Playing:
            updatePlayerUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;

          // Paused shows the play button and blinks the elapsed time until Preparing, Stopped or
          // Playing stops it.
          case Paused:
            updatePlayPauseButtons(false);

            if (blinker != null)
              blinker.start();
            break;

          default:
            break;
        }

        RecyclerView.Adapter adapter = playlistView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.POSITION_CHANGED".equals(action))
      {
        if (seekBar != null)
        {
          int seekPosition = message.getIntExtra("com.brametix.mastermuraibatuaudiotrack.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTime(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.brametix.mastermuraibatuaudiotrack.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
      {
        String value = message.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.NOW_PLAYING_TEXT");

        if ((value == null) || (value.length() == 0))
          value = getString(R.string.no_track);
        else
        {
          // Don't show the text while the service is stopped
          
          if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
              (statusText != null) && !statusText.equals(getString(R.string.no_track)))
          {
            value = "";
          }
        }
        
        setTrackTitle(value);
      }
      else if (!"com.brametix.mastermuraibatuaudiotrack.broadcast.TRACK_CHANGED".equals(action) &&
               "com.brametix.mastermuraibatuaudiotrack.broadcast.ERROR".equals(action))
      {
        String errorMessage = message.getStringExtra("com.brametix.mastermuraibatuaudiotrack.extra.ERROR_MESSAGE");

        if (errorMessage != null)
          setTrackTitle(errorMessage);
      }
    }
  }

  /**
   * Receives the result of a live-stream MetadataFetchTask for one item and forwards a success to
   * showTrackInfo, which posts the dialog work to the handler.
   */
  static final class Audio220209ItemCallback implements MetadataFetchTask.TrackInfoListener {
      final Audio220209 owner;
      final AudioItem item;

      Audio220209ItemCallback(Audio220209 owner, AudioItem item) {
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
              this.owner.lastMetadataHtml = html;
          }
      }
  }

  /**
   * Receives tag results from the asset and HTTP tasks and switches dialogs directly, without
   * posting. It fills the fields from the tags, or with empty strings when none came, and shows
   * dialog 2.
   */
  static final class Audio220209MetadataCallback implements MetadataCallback {
      final Audio220209 owner;
      final AudioItem item;

      Audio220209MetadataCallback(Audio220209 owner, AudioItem item) {
          this.owner = owner;
          this.item = item;
      }

      @Override
      public final void onMetadata(TrackMetadata trackInfo) {
          // The progress dialog is removed and the task state cleared before dialog 2 is shown.
          this.owner.removeDialog(3);
          this.owner.metadataTask = null;
          this.owner.gettingTrackItem = null;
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
          this.owner.showDialog(2);
      }
  }

  /**
   * Posted by onPrepareDialog when the asset cannot be opened.
   */
  static final class Audio220209FallbackRunnable implements Runnable {
      final Audio220209 owner;
      final AudioItem item;

      Audio220209FallbackRunnable(Audio220209 owner, AudioItem item) {
          this.owner = owner;
          this.item = item;
      }

      /**
       * Gives the same outcome as a null result in the metadata callback: title and description come
       * from the item and every other field is empty.
       */
      @Override
      public final void run() {
          this.owner.removeDialog(3);
          this.owner.metadataTask = null;
          this.owner.gettingTrackItem = null;
          this.owner.trackInfoTitle = item.title;
          this.owner.trackInfoArtist = "";
          this.owner.trackInfoAlbum = "";
          this.owner.trackInfoYear = "";
          this.owner.trackInfoShoutcast = "";
          this.owner.trackInfoDescription = item.description;
          this.owner.trackInfoScrollY = 0;
          this.owner.showingTrackInfo = true;
          this.owner.showDialog(2);
      }
  }

  /**
   * Posted by onPrepareDialog when dialog 3 has no item to fetch; it removes the progress dialog
   * and reports the failure in a long toast.
   */
  static final class Audio220209ErrorRunnable implements Runnable {
      final Audio220209 owner;

      Audio220209ErrorRunnable(Audio220209 owner) {
          this.owner = owner;
      }

      @Override
      public final void run() {
          this.owner.removeDialog(3);
          Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
      }
  }

  // Brings the cache status of the playlist items in line with the files and the player
  
  final class CacheSyncTask extends AsyncTask
  {
    /**
     * Must be assigned before execute, because doInBackground and onPostExecute dereference it
     * without a check.
     */
    Audio220209 activity;

    /**
     * Reconciles the cache record of every playlist row with the files on disk and with the
     * player, stopping early once cancelled, and returns whether any record changed.
     */
    @Override
    protected final Object doInBackground(Object[] params)
    {
      Playlist activityPlaylist = activity.playlist;
      boolean changed = false;

      if ((activityPlaylist != null) && (activity.audioCacheService != null))
      {
        // When CachePreferences.isCacheEnabled() is false, every file counts as unavailable, so
        // downloaded records are cleared.
        boolean storageAvailable = CachePreferences.isCacheEnabled();
        boolean downloadAllowed = CachePreferences.isQueueEnabled();

        if (activity.audioService != null)
        {
          boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // When the service plays another playlist, rows are compared against AudioItem.empty()
          // instead of the service's item.
          AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          changed = false;

          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;
              boolean isCurrent = item.isSameTrack(currentItem);

              if (activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                // A downloaded record whose file is unavailable is marked not downloaded; a
                // deleted cache file, for example, flips downloaded to false and counts as a
                // change.
                if (cacheItem.downloaded)
                {
                  if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                  {
                    activity.audioCacheService.setDownloaded(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  // A DOWNLOADED state without the flag gets the flag when the file exists, and
                  // falls back to NONE otherwise.
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                    activity.audioCacheService.setDownloaded(uri, true);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);

                  changed = true;
                }

                CacheItem.CacheState status = cacheItem.state;

                // Queued rows start downloading only while CachePreferences.isQueueEnabled() is
                // true and the item is downloadable and not a live stream.
                if (downloadAllowed && (status == CacheItem.CacheState.QUEUED))
                {
                  if (item.isDownloadable() && !item.source.isLiveStream())
                    activity.audioCacheService.downloadFile(item.uri);
                }
                else if (((status == CacheItem.CacheState.PLAYING) || (status == CacheItem.CacheState.STREAMING)) &&
                         (!samePlaylist || !isCurrent))
                {
                  // A PLAYING or STREAMING record on a row that is not the service's current track
                  // is reset to STOPPED.
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }

              // The current row gets STREAMING or PLAYING while the service plays, or PAUSED while
              // paused; a stopped service leaves it as it is.
              if (samePlaylist && isCurrent)
              {
                if (activity.audioService.isPlaying())
                {
                  activity.audioCacheService.setStatus(uri, activity.audioService.isStreaming() ?
                      CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                  changed = true;
                }
                else if (activity.audioService.isPaused())
                {
                  activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                  changed = true;
                }
              }
            }
          }
        }
        else
        {
          // With no service only the file checks run. continue skips rows whose record already
          // agrees, so changed is set only after an update.
          int count = activity.playlist.size();
          changed = false;

          for (int i = 0; (i < count) && !isCancelled(); i++)
          {
            AudioItem item = activity.playlist.getItem(i);

            if (item != null)
            {
              String uri = item.uri;

              if (activity.audioCacheService.isTracked(uri))
              {
                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);

                if (cacheItem.downloaded)
                {
                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                    continue;

                  activity.audioCacheService.setDownloaded(uri, false);
                }
                else
                {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                    continue;

                  if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                    activity.audioCacheService.setDownloaded(uri, true);
                  else
                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                }

                changed = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null)
      {
        AudioCacheService cacheService = activity.audioCacheService;
      }

      return new Boolean(changed);
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Runs on the UI thread; rows are redrawn only when something changed and the task was not
     * cancelled.
     */
    @Override
    protected final void onPostExecute(Object result)
    {
      Boolean changed = (Boolean) result;

      if (!isCancelled() && changed && (activity.playlistView != null))
      {
        RecyclerView.Adapter adapter = activity.playlistView.getAdapter();

        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
