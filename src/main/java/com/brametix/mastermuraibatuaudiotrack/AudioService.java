/*
 * Keeps one MediaPlayer for the current track of a Playlist. It is driven by start intents (play,
 * pause, stop, next, previous) and by the methods a bound screen calls through ServiceBinder. A
 * play request for a playlist the service does not hold fires the request's load intent and waits;
 * the static onPlaylistLoaded hook later gives the loaded playlist to the running instance, which
 * plays startIndex. Each track goes through playTrack, which picks an asset, a cached file or a
 * stream and prepares it asynchronously; onPrepared starts the track and onCompletion advances.
 * Every state change goes through setState, which copies the state into the playlist, manages the
 * foreground notification and broadcasts it.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.IOException;

/**
 * Plays the playlist a screen hands it with MediaPlayer and reports through local broadcasts. A
 * track that AudioCacheService has downloaded plays from its file. While playing the service runs
 * in the foreground; its notification reopens the playlist's owner screen.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from playTrack until onPrepared or an error. Only Playing and Paused count
     * as having a current track.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Prefix of every action, extra and broadcast name; senders and receivers must build the same
     * strings.
     */
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    /**
     * startForeground always uses this id, so each call replaces the previous notification.
     */
    private static final int NOTIFICATION_ID = 1;

    /**
     * The running instance, which the static hooks hand a loaded playlist to.
     */
    private static volatile AudioService instance;
    /**
     * The playlist last replaced by an expansion: the next load of the same playlist takes its
     * current track and modes.
     */
    private static volatile Playlist replaced;

    /**
     * Track to play once the playlist pendingPlaylistId is loaded, while autoStart is set.
     */
    public int startIndex;
    /**
     * Set by a play request that needs a load. It is cleared when the matching playlist starts or
     * when the load intent is canceled.
     */
    private boolean autoStart;
    /**
     * Compared with TextUtils.equals, so a null id matches only a loaded playlist whose id is also
     * null.
     */
    private String pendingPlaylistId;

    private Playlist playlist;
    private AudioItem currentItem;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /**
     * True only when the current track is played from its own URL, not from an asset or a cached
     * file.
     */
    private boolean streaming;
    private String nowPlayingText = "";
    /**
     * The screen the notification reopens: the playing playlist's id is its owner's class name.
     */
    private String ownerClassName;
    /**
     * Null until the bind connects and after a disconnect. In that time non-asset tracks are
     * streamed even if they are cached.
     */
    private AudioCacheService cacheService;
    /**
     * Main-thread handler. The loaded-playlist hook and the position updates run here, so the
     * service's fields are touched only on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            // Stops rescheduling itself once the state leaves Playing; setState posts it again on
            // the next Playing.
            if (state == PlaybackState.Playing) {
                broadcast(new Intent(P + "broadcast.POSITION_CHANGED")
                        .putExtra(P + "extra.SEEK_POSITION", player.getCurrentPosition()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder != null) {
                // The binder must be the ServiceBinder that AudioCacheService returns, or the
                // casts fail.
                cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    public static void onPlaylistExpanded(Playlist playlist) {
        // Only stored here; the next onPlaylistLoaded of the same playlist uses it.
        replaced = playlist;
    }

    /**
     * Called on the manager's thread after a fresh load.
     */
    public static void onPlaylistLoaded(final Playlist loaded) {
        if (loaded == null) {
            return;
        }
        Playlist old = replaced;
        // Copies the replaced playlist's modes and current track into the fresh instance. Clearing
        // replaced means this happens only once.
        if (loaded.isSamePlaylist(old)) {
            replaced = null;
            loaded.shuffleMode = old.shuffleMode;
            loaded.repeatMode = old.repeatMode;
            // For example, if the old current item is at index 5 of the loaded list, index 5
            // becomes current; if indexOf gives -1, the loaded playlist keeps its own index.
            int index = (old.getCurrentItem() != null) ? loaded.indexOf(old.getCurrentItem()) : -1;
            if (index != -1) {
                loaded.setCurrentIndex(index);
            }
        }
        // Read once into a local, because the volatile field can change before the posted task
        // runs.
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load that no play request is waiting for, or one for another playlist, is
                    // ignored.
                    if (service.autoStart && TextUtils.equals(service.pendingPlaylistId, loaded.playlistId)) {
                        service.setPlaylist(loaded);
                        service.autoStart = false;
                        service.playTrack(service.startIndex);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // BIND_AUTO_CREATE starts the cache service if it is not running; cacheService is set only
        // once the connection arrives.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // On O and later the "audio_playback" channel must exist before buildNotification uses it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel("audio_playback", getString(R.string.app_name),
                            NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        handler.removeCallbacksAndMessages(null);
        unbindService(cacheConnection);
        // Cleared only if no newer instance has replaced it.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = (intent != null) ? intent.getAction() : null;
        // A null or unknown action matches no branch and does nothing.
        if (getPlayAction().equals(action)) {
            play(intent);
        } else if (getPauseAction().equals(action)) {
            // Pause acts only from Playing; a request while Preparing or Paused is ignored.
            if (state == PlaybackState.Playing) {
                player.pause();
                setState(PlaybackState.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if ((getNextAction().equals(action) || getPreviousAction().equals(action)) && playlist != null) {
            if (getNextAction().equals(action)) {
                // The playlist's shuffle and repeat modes choose the index. playTrack then stops
                // the service if that index has no item.
                playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
            } else {
                playlist.moveToPrevious();
            }
            playTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY means the system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * A play intent for the paused current track resumes it. One that names a playlist the service
     * does not hold first has the playlist loaded through its PLAYLIST_LOAD_INTENT.
     */
    private void play(Intent intent) {
        // A request without TRACK_INDEX plays track 0.
        int index = intent.getIntExtra(P + "extra.TRACK_INDEX", 0);
        String playlistId = intent.getStringExtra(P + "extra.PLAYLIST_ID");
        PendingIntent loadIntent = intent.getParcelableExtra(P + "extra.PLAYLIST_LOAD_INTENT");
        // For example, holding playlist "A" and getting a request for "B" with a load intent
        // starts a load. A request with no id while a playlist is held does not.
        if (loadIntent != null && (playlist == null || (playlistId != null && !playlistId.equals(playlist.playlistId)))) {
            pendingPlaylistId = playlistId;
            startIndex = index;
            autoStart = true;
            // Shown at once, before the playlist has loaded.
            if (intent.hasExtra(P + "extra.TITLE")) {
                setNowPlayingText(intent.getStringExtra(P + "extra.TITLE"));
            }
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // Clearing autoStart keeps a later load of that playlist from starting playback.
                autoStart = false;
                sendError();
            }
        } else if (playlist != null && hasCurrentTrack() && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                player.start();
                setState(PlaybackState.Playing);
            }
        } else {
            playTrack(index);
        }
    }

    private void playTrack(int index) {
        AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
        // Released first, so the old track never keeps playing, even when the new index has no
        // item.
        releasePlayer();
        if (item == null) {
            // stop also calls stopSelf.
            stop();
            return;
        }
        playlist.setCurrentIndex(index);
        currentItem = item;
        // The playlist's id names the screen that the notification reopens.
        ownerClassName = playlist.playlistId;
        streaming = false;
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        try {
            if (item.isAsset()) {
                // An asset uri is relative to the playlist folder when a folder is set, for
                // example folder "set1" and uri "a.mp3" open "set1/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(
                        TextUtils.isEmpty(playlist.folder) ? item.uri : playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer keeps its own reference once setDataSource returns, so the
                // descriptor can be closed here.
                fd.close();
            } else if (cacheService != null && cacheService.isCached(item.uri)) {
                player.setDataSource(cacheService.getCachePath(item.uri));
            } else {
                streaming = true;
                player.setDataSource(item.uri);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            fail();
            return;
        }
        // Set before TRACK_CHANGED, so a receiver that queries the service sees Preparing.
        setState(PlaybackState.Preparing);
        broadcast(new Intent(P + "broadcast.TRACK_CHANGED"));
        // Returns at once; onPrepared or onError follows on the player's callback.
        player.prepareAsync();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * At a track's end the playlist's order and repeat mode choose the next track, if any.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (playlist != null) {
            playlist.moveToNext(Playlist.AdvanceReason.COMPLETED);
        }
        // With no playlist the index is -1, so playTrack finds no item and stops the service.
        playTrack((playlist != null) ? playlist.getCurrentIndex() : -1);
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer does not also call onCompletion,
        // which would move to the next track.
        return true;
    }

    private void fail() {
        // Unlike stop, fail keeps the service and its playlist alive.
        releasePlayer();
        setState(PlaybackState.Stopped);
        sendError();
    }

    private void sendError() {
        // The message names the now-playing text, which is the track title, or its uri when the
        // title is empty.
        broadcast(new Intent(P + "broadcast.ERROR")
                .putExtra(P + "extra.ERROR_MESSAGE", getString(R.string.unable_to_play, nowPlayingText)));
    }

    private void stop() {
        releasePlayer();
        setState(PlaybackState.Stopped);
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.playbackState = newState;
        }
        // Removed before any new post, so at most one position updater is ever queued.
        handler.removeCallbacks(positionUpdater);
        if (newState == PlaybackState.Playing) {
            handler.post(positionUpdater);
            // Called on every entry to Playing, so the notification always shows the current
            // title.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState != PlaybackState.Preparing) {
            // Paused leaves the foreground but keeps the notification; Stopped removes it.
            // Preparing changes neither.
            stopForeground(newState == PlaybackState.Stopped);
        }
        broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", newState.name())
                .putExtra(P + "extra.PLAYER_TYPE", 0));
    }

    private Notification buildNotification() {
        Intent open = new Intent().putExtra("fromNotification", true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // With no owner the intent names no screen.
        if (ownerClassName != null) {
            open.setClassName(this, ownerClassName);
        }
        return new NotificationCompat.Builder(this, "audio_playback")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setContentIntent(PendingIntent.getActivity(this, 0, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
    }

    private void setNowPlayingText(String text) {
        // Null becomes "", so getNowPlayingText never returns null.
        nowPlayingText = (text != null) ? text : "";
        broadcast(new Intent(P + "broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(P + "extra.NOW_PLAYING_TEXT", nowPlayingText));
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Keeps the instance itself. A playlist that another one replaces no longer shows a state.
     */
    public void setPlaylist(Playlist playlist) {
        // A playlist that is replaced is set to Stopped, so a screen showing it no longer reports
        // playback. Setting the same instance again keeps its state.
        if (this.playlist != null && this.playlist != playlist) {
            this.playlist.playbackState = PlaybackState.Stopped;
        }
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        // False after the player is released, even if the last track was a stream.
        return streaming && player != null;
    }

    public boolean hasCurrentTrack() {
        // Preparing and Stopped return false, so position, duration and seeking are unavailable
        // until onPrepared.
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public int getCurrentPosition() {
        // -1 when there is no current track.
        return hasCurrentTrack() ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return hasCurrentTrack() ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (hasCurrentTrack()) {
            player.seekTo(position);
            // The requested position is broadcast at once, before the player reports the new
            // position.
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.SEEK_POSITION", position));
        }
    }

    public AudioItem getCurrentItem() {
        // Not cleared by stop or fail, so it still names the last track.
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist the defaults are OFF and SEQUENTIAL, and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return P + "audio.action.PLAY";
    }

    public String getPauseAction() {
        return P + "audio.action.PAUSE";
    }

    public String getStopAction() {
        return P + "audio.action.STOP";
    }

    public String getNextAction() {
        return P + "audio.action.NEXT";
    }

    public String getPreviousAction() {
        return P + "audio.action.PREVIOUS";
    }
}
