/*
 * Drives AudioService under Robolectric through its start-command intents and checks its local
 * broadcasts, foreground notification, playlist state and repeat-mode handling. setUp records
 * every broadcast of five service actions into sent, and lastState and wasSent search that list.
 * Each test builds a three-track playlist with playlist(), creates the service with start() and
 * sends actions with send(), which idles the main looper so that posted work and broadcasts finish
 * before the asserts. Play time passes only when the shadow main looper is advanced, as playToEnd
 * does. Some tests swap ShadowMediaPlayer's media-info provider to inject an error or to record
 * the data sources the player is given.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * Common prefix of the action, extra and broadcast names built below, e.g. P +
     * "extra.TRACK_INDEX".
     */
    private static final String P = "com.brametix.mastermuraibatuaudiotrack.";
    private static final String OWNER = P + "Audio220207";
    /**
     * Starts with "http", so playlist() gives it the type "url" rather than "asset".
     */
    private static final String URL = "http://127.0.0.1:1/remote.mp3";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts in arrival order; lastState scans it from the end, wasSent from the start.
     */
    private final List<Intent> sent = new ArrayList<>();
    private ServiceController<AudioService> controller;
    private AudioService service;

    @Before
    public void setUp() {
        // Runs before the receiver is registered, so the receiver below is registered after the
        // reset.
        ScreenHost.resetBroadcasts();
        ScreenHost.prepareMedia();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] { "STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED",
                "TRACK_CHANGED", "ERROR" }) {
            filter.addAction(P + "broadcast." + name);
        }
        // An intent matches only if every category it carries is in the filter, so this lets
        // broadcasts sent with CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
    }

    /** Three tracks; a file starting with "http" is a remote one. */
    private Playlist playlist(String... files) {
        // The titles also serve as descriptions; files needs at least three entries or the loop
        // throws.
        String[] titles = { "First", "Second", "Third" };
        String[] types = new String[3];
        for (int i = 0; i < 3; i++) {
            // e.g. "tone_1.wav" gives "asset" and URL gives "url".
            types[i] = files[i].startsWith("http") ? "url" : "asset";
        }
        return new Playlist.PlaylistExpander(OWNER, "Audio220207/playlist_693459_417767_220207")
                .expand(files, titles, titles, types).build();
    }

    private AudioService start(Playlist playlist) {
        // create() runs only onCreate; no start command reaches the service until send().
        controller = Robolectric.buildService(AudioService.class).create();
        service = controller.get();
        service.setPlaylist(playlist);
        return service;
    }

    private void send(String action, int index) {
        // Every action carries the index extra; tests pass 0 where they send pause, stop or next.
        controller.withIntent(new Intent(action).putExtra(P + "extra.TRACK_INDEX", index)).startCommand(0, 1);
        ScreenHost.idle();
    }

    private String lastState() {
        // Scans backwards so the newest state wins; gives null when no state broadcast has
        // arrived.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).getAction().endsWith("STATE_CHANGED")) {
                // Each state broadcast seen here must report player type 0.
                assertEquals(0, sent.get(i).getIntExtra(P + "extra.PLAYER_TYPE", -1));
                return sent.get(i).getStringExtra(P + "extra.STATE");
            }
        }
        return null;
    }

    private boolean wasSent(String action, String extra, Object value) {
        for (Intent intent : sent) {
            // A null extra matches on the action alone; otherwise value.equals needs the same
            // boxed type, e.g. Integer 2000 and not Long.
            if (intent.getAction().equals(P + "broadcast." + action)
                    && (extra == null || value.equals(intent.getExtras().get(P + "extra." + extra)))) {
                return true;
            }
        }
        return false;
    }

    private void playToEnd() {
        // One millisecond past the track length, so the completion callback fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ScreenHost.TRACK_MILLIS + 1));
    }

    @Test
    public void playPauseResumeStopWithBroadcastsAndNotification() {
        // The third track is remote, but track 1, a local asset, is played, hence isStreaming() is
        // false.
        Playlist list = start(playlist("tone_1.wav", "tone_2.wav", URL)).getPlaylist();
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertTrue(wasSent("STATE_CHANGED", "STATE", "Preparing"));
        assertTrue(wasSent("TRACK_CHANGED", null, null));
        assertTrue(wasSent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Second"));
        assertEquals(AudioService.PlaybackState.Playing, list.playbackState);
        assertEquals(1, list.getCurrentIndex());
        assertEquals(ScreenHost.TRACK_MILLIS, service.getDuration());
        assertFalse(service.isStreaming());

        // The notification's content intent must open the owner screen and mark that it came from
        // the notification.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(OWNER, open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));

        // Two seconds of play before the pause, so the paused position is at least 2000 and
        // POSITION_CHANGED carried 2000.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        send(service.getPauseAction(), 0);
        assertEquals("Paused", lastState());
        int position = service.getCurrentPosition();
        assertTrue(position >= 2000);
        assertTrue(wasSent("POSITION_CHANGED", "SEEK_POSITION", 2000));

        // Resuming must keep the paused position, not restart the track.
        send(service.getPlayAction(), 1);
        assertEquals("Playing", lastState());
        assertEquals(position, service.getCurrentPosition());
        // seekTo is a direct call, not an intent, so the looper is idled by hand.
        service.seekTo(10000);
        ScreenHost.idle();
        assertTrue(wasSent("POSITION_CHANGED", "SEEK_POSITION", 10000));

        send(service.getStopAction(), 0);
        assertEquals("Stopped", lastState());
        // After stop there is no current track, the position reads -1 and the foreground
        // notification is gone.
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getCurrentPosition());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertTrue(shadowOf(service).getNotificationShouldRemoved());
    }

    @Test
    public void nextAndPreviousFollowThePlaylist() {
        start(playlist("tone_1.wav", "tone_2.wav", "tone_3.wav"));
        send(service.getPlayAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals("Second", service.getNowPlayingText());
        send(service.getPreviousAction(), 0);
        assertEquals("First", service.getCurrentItem().title);
        assertEquals(0, service.getPlaylist().getCurrentIndex());
    }

    @Test
    public void atATracksEndTheRepeatModeChoosesWhatPlaysNext() {
        // The last track (index 2) with ONE_TRACK replays itself; ALL_TRACKS then wraps it to 0;
        // OFF stops the service.
        start(playlist("tone_1.wav", "tone_2.wav", "tone_3.wav")).setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        playToEnd();
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        // Track 2 is played again because ALL_TRACKS left the playlist at index 0.
        send(service.getPlayAction(), 2);
        playToEnd();
        assertEquals("Stopped", lastState());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aMissingAssetGivesError() {
        // The third entry names no existing asset; the error text is formatted with its title
        // "Third".
        start(playlist("tone_1.wav", "tone_2.wav", "missing.wav"));
        send(service.getPlayAction(), 2);
        assertEquals("Stopped", lastState());
        assertTrue(wasSent("ERROR", "ERROR_MESSAGE", app.getString(R.string.unable_to_play, "Third")));
    }

    @Test
    public void aTrackThatFailsToPrepareGivesError() {
        // One media info is given for every source: play succeeds at first, then error what 1,
        // extra -1004, comes 500 ms in.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(ScreenHost.TRACK_MILLIS, 0);
        info.scheduleErrorAtOffset(500, 1, -1004);
        ShadowMediaPlayer.setMediaInfoProvider(source -> info);
        start(playlist("tone_1.wav", "tone_2.wav", URL));
        send(service.getPlayAction(), 2);
        // 1000 ms is past the 500 ms error offset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(wasSent("ERROR", null, null));
        assertTrue(service.isStopped());
    }

    @Test
    public void aDownloadedTrackPlaysFromTheCache() {
        // The cache maps URL to remote.mp3 and marks it downloaded; binding AudioCacheService
        // returns this cache's binder.
        AudioCacheService cache = Robolectric.setupService(AudioCacheService.class);
        cache.cacheMap.setCachePath(URL, "remote.mp3");
        cache.setDownloaded(URL, true);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        List<DataSource> sources = new ArrayList<>();
        // Records each data source the player is given, in order.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            sources.add(source);
            return new ShadowMediaPlayer.MediaInfo(ScreenHost.TRACK_MILLIS, 0);
        });
        // The query strings keep the other two tracks from matching the cached URL, so only track
        // 2 is cached.
        start(playlist(URL + "?1", URL + "?2", URL));
        // Idles before playing so work posted while the service was created runs first.
        ScreenHost.idle();
        send(service.getPlayAction(), 2);
        // The player's first source is the cached file path rather than the URL.
        assertEquals(DataSource.toDataSource(cache.getCachePath(URL)), sources.get(0));
        assertFalse(service.isStreaming());
    }

    @Test
    public void aPostDownloadPlayLoadsTheMissingPlaylistFirst() {
        // A service with no playlist, as after a finished download.
        start(null);
        // This load request goes to the owner's playlist manager, wrapped below as an immutable
        // PendingIntent in PLAYLIST_LOAD_INTENT.
        Intent load = new Intent(P + "Audio220207.PlaylistManager.action.LOAD").setClassName(app, OWNER + "_PlaylistManager");
        controller.withIntent(new Intent(P + "audio.action.PLAY").putExtra(P + "extra.TRACK_INDEX", 1)
                .putExtra(P + "extra.PLAYLIST_ID", OWNER).putExtra(P + "extra.TITLE", "Second")
                .putExtra(P + "extra.PLAYLIST_LOAD_INTENT", android.app.PendingIntent.getService(app, 0, load,
                        android.app.PendingIntent.FLAG_IMMUTABLE))).startCommand(0, 2);
        ScreenHost.idle();
        // The service sent the load request; the playlist is still null, but the now-playing text
        // already comes from the TITLE extra.
        assertNotNull(shadowOf(app).getNextStartedService());
        assertNull(service.getPlaylist());
        assertTrue(wasSent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT", "Second"));
        Playlist loaded = playlist("tone_1.wav", "tone_2.wav", "tone_3.wav");
        // The static callback hands the loaded playlist to the running service, which moves it to
        // the waiting index 1 and plays.
        AudioService.onPlaylistLoaded(loaded);
        ScreenHost.idle();
        assertEquals(loaded, service.getPlaylist());
        assertEquals(1, loaded.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aLoadKeepsTheTrackAndModesOfTheExpandedPlaylist() {
        Playlist old = playlist("tone_1.wav", "tone_2.wav", "tone_3.wav");
        old.setCurrentIndex(1);
        old.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // The expanded playlist's index 1 and ALL_TRACKS are remembered and given to the next
        // loaded playlist with the same tracks.
        AudioService.onPlaylistExpanded(old);
        Playlist loaded = playlist("tone_1.wav", "tone_2.wav", "tone_3.wav");
        AudioService.onPlaylistLoaded(loaded);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
    }
}
