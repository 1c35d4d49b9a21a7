/*
 * Holds the tracks of one screen's list, a cursor into them, and shuffle and repeat modes. The
 * cursor moves with wrap rules that depend on RepeatMode. A Playlist is made in one of two ways.
 * PlaylistExpander reads the screen's four parallel arrays, replaces each "playlist" entry with
 * the tracks of its M3U file, and build() turns the result into a Playlist. PlaylistLoader writes
 * a Playlist's ids, modes, cursor and tracks as JSON and reads them back. The static appContext,
 * set by PlaylistExpander's Context constructor, is the one piece of state the two expander styles
 * share, because asset M3U files are opened through it.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The track list of a screen, with its cursor and modes. A screen gives four arrays: files,
 * titles, descriptions and track types. The type words are "asset" (a file in the playlist's
 * asset folder), "url" (a remote, downloadable file), "stream" (a live stream) and "playlist" (an
 * M3U file, in the asset folder or at an http(s) URL, that PlaylistExpander turns into its tracks).
 */
public class Playlist {
    /**
     * These modes are saved by name() and read back with valueOf, so renaming a constant makes
     * older saved files fail to load.
     */
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * OFF and ONE_TRACK both step off the end to -1 on a manual next. Only ALL_TRACKS wraps, and
     * it wraps in both directions.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistOrigin { AUTOMATIC }

    /**
     * COMPLETED is an advance at the end of a track, which repeats it in ONE_TRACK mode.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Set by the screens' PlaylistExpander(Context); the managers' expanders read asset M3U files
     * through it.
     */
    private static Context appContext;

    /**
     * The owner screen's class name.
     */
    public String playlistId;
    /**
     * The storage key, which is also the asset folder of the tracks; name holds the same value.
     */
    public String folder;
    public String name;
    /**
     * Nothing in this class reorders tracks by this mode; shuffle() neither reads nor sets it.
     */
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * Neither build nor PlaylistLoader sets this, so every new or loaded Playlist starts as
     * Stopped.
     */
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    // Metadata the managers carry over to PlaylistExpander.
    public String fileDir, descDir, titleDir, typeDir, rootPath, mediaType, sortOrder, description,
            comment, author, version, category, coverArt, language, homepage, slug, releaseDateUTC,
            source, genre, imageUri, coverImage;
    /**
     * build copies these from the expander, but save does not write them, so a Playlist from
     * readPlaylist has them at 0, false and null.
     */
    public int currentTrack, currentPosition, flags;
    public boolean shuffleEnabled, shuffle, repeat;
    public long savedDate, loadedDate;

    /**
     * Only build and readPlaylist fill this list. build adds the expander's own AudioItem objects
     * to it.
     */
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means no track. setCurrentIndex and readPlaylist store any value unchecked, and an
     * out-of-range cursor makes getCurrentItem return null.
     */
    private int currentIndex = -1;

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * An index outside 0..size()-1 gives null instead of throwing.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * -1 never counts as current, even when the cursor itself is -1.
     */
    public boolean isCurrentIndex(int index) {
        return index >= 0 && index == currentIndex;
    }

    public String getUriAt(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * Returns the first position whose item isSameTrack as the argument, or -1 if there is none.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameTrack(item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the first exact, case-sensitive uri match. A null argument matches nothing.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Before the first track the cursor stays there, or wraps to the last in ALL_TRACKS mode.
     */
    public void moveToPrevious() {
        int index = currentIndex - 1;
        if (index < 0) {
            // At 0 with five tracks, index -1 becomes 4 in ALL_TRACKS mode and min(0, 4) = 0
            // otherwise. With no tracks, both branches give -1. From -1 (no track) the cursor goes
            // to 0 in the other modes, and to the last track in ALL_TRACKS mode.
            index = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : Math.min(0, items.size() - 1);
        }
        currentIndex = index;
    }

    /**
     * After the last track the cursor wraps to the first in ALL_TRACKS mode, else it becomes -1 (no
     * track). A COMPLETED advance stays on the track in ONE_TRACK mode.
     */
    public void moveToNext(AdvanceReason reason) {
        // Only a COMPLETED advance on a valid track repeats it. A MANUAL advance in ONE_TRACK mode
        // moves on as in OFF.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int index = currentIndex + 1;
        if (index >= items.size()) {
            // With three tracks at index 2, index 3 becomes 0 in ALL_TRACKS mode and -1 otherwise.
            // From -1 the next track is 0, so calling next again after the end starts over.
            index = repeatMode == RepeatMode.ALL_TRACKS && items.size() > 0 ? 0 : -1;
        }
        currentIndex = index;
    }

    /**
     * Reorders the tracks at random; the current track stays current.
     */
    public void shuffle() {
        // The current item is taken before the reorder and found again with List.indexOf
        // afterwards. When there is no current track, the cursor stays where it was.
        AudioItem current = getCurrentItem();
        Collections.shuffle(items);
        if (current != null) {
            currentIndex = items.indexOf(current);
        }
    }

    public boolean isSamePlaylist(Playlist other) {
        // Only the owner ids are compared, and two playlists that both have a null id count as the
        // same.
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /**
     * This is identity only; two playlists with equal content do not match.
     */
    public boolean matches(Object other) {
        return this == other;
    }

    /**
     * Compares uris position by position and ignores titles and other fields. [a, b] and [b, a]
     * differ, while [a, b] and a copy of it with new titles match.
     */
    public boolean hasSameOrder(Playlist other) {
        if (other == this) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).uri.equals(other.items.get(i).uri)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns true as soon as a "playlist" type is found among the first files.length types. Such
     * a list needs a PlaylistExpander to turn its M3U entries into tracks.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(trackTypesRes);
        for (int i = 0; i < res.getStringArray(trackFilesRes).length; i++) {
            if ("playlist".equals(types[i])) {
                return true;
            }
        }
        return false;
    }

    /**
     * Playlists share no state here, so there is nothing to reset before they are compared.
     */
    public static void resetShared() {
    }

    private static boolean isHttp(String uri) {
        return uri.startsWith("http://") || uri.startsWith("https://");
    }

    /**
     * Screens use it as a builder: PlaylistExpander(Context), loadFromResources, then build().
     * Managers use it as an expander: PlaylistExpander(id, name), expand, then build(); each
     * "playlist" entry is replaced by the tracks of its M3U file, whose relative entries are assets
     * of the same folder and whose http(s) entries are remote files; #EXTINF gives the title.
     */
    public static class PlaylistExpander {
        /**
         * Used as the asset folder prefix for M3U files. If it is null or empty, the M3U is opened
         * from the asset root. build stores it as both folder and name.
         */
        public String storageKey;
        public String ownerClassName;
        public PlaylistOrigin origin;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String fileDir, descDir, titleDir, typeDir, rootPath, mediaType, sortOrder, description,
                comment, author, version, category, coverArt, language, homepage, slug, releaseDateUTC,
                source, genre, imageUri, coverImage;
        public int currentTrack, currentPosition, flags;
        public boolean shuffleEnabled, shuffle, repeat;
        public long savedDate, loadedDate;

        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These flags are volatile so that a cancel() from another thread is seen by the loops in
         * expand and readM3u.
         */
        private volatile boolean started, running, cancelled;
        /**
         * Set when an M3U cannot be read; build then returns null instead of a partial list.
         */
        private boolean failed;

        public PlaylistExpander(Context context) {
            // Only the application context is kept, so the static field does not hold on to the
            // screen. This builder's storageKey stays null, so its asset M3U files are read from
            // the asset root.
            appContext = context.getApplicationContext();
        }

        /**
         * This constructor does not set appContext. Reading an asset M3U depends on an earlier
         * PlaylistExpander(Context), while remote M3U files do not need it.
         */
        public PlaylistExpander(String playlistId, String name) {
            ownerClassName = playlistId;
            storageKey = name;
        }

        /**
         * All four arrays are indexed in parallel and must each hold at least as many entries as
         * the files array.
         */
        public PlaylistExpander loadFromResources(Context context, int filesRes, int titlesRes,
                int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            return expand(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            started = running = true;
            try {
                // A cancel stops the loop between entries. Tracks already added stay in the list,
                // but build then returns null.
                for (int i = 0; i < files.length && !cancelled; i++) {
                    String type = trackTypes[i];
                    if ("playlist".equals(type)) {
                        // The M3U entry itself is not added. Its tracks get the entry's
                        // description, and their titles come from #EXTINF.
                        readM3u(files[i], descriptions[i]);
                    } else {
                        // Any type word other than "playlist", "url" or "stream" becomes ASSET,
                        // including null and misspelled words.
                        tracks.add(new AudioItem(files[i], titles[i], descriptions[i], "url".equals(type)
                                ? AudioSource.URL : "stream".equals(type) ? AudioSource.STREAM : AudioSource.ASSET));
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                // One unreadable M3U fails the whole expansion, and started stays true, so
                // isPending is false afterwards.
                failed = true;
            } finally {
                // This runs even after a failure, so isRunning turns false whatever the outcome.
                running = false;
            }
            return this;
        }

        private void readM3u(String file, String description) throws IOException {
            // With storageKey "Jazz" and file "list.m3u", the asset "Jazz/list.m3u" is opened,
            // while an http(s) file is fetched directly. Closing the reader also closes this
            // stream.
            InputStream in = isHttp(file) ? new URL(file).openStream() : appContext.getAssets().open(
                    TextUtils.isEmpty(storageKey) ? file : storageKey + "/" + file);
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                String line;
                String title = null;
                // The cancel flag is checked before each line, so a long remote M3U stops partway
                // through.
                while (!cancelled && (line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        // "#EXTINF:215,Artist - Song" gives the title "Artist - Song", and a line
                        // without a comma gives null. Other "#" lines are skipped and keep the
                        // pending title.
                        title = line.indexOf(',') < 0 ? null : line.substring(line.indexOf(',') + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // A relative line becomes an ASSET item with the line as its uri. The
                        // title applies to this one track and is then cleared.
                        tracks.add(new AudioItem(line, title, description, isHttp(line) ? AudioSource.URL : AudioSource.ASSET));
                        title = null;
                    }
                }
            }
        }

        /**
         * Null when the expansion failed or was cancelled.
         */
        public Playlist build() {
            // A cancel that arrives even after expand has finished still makes this return null.
            if (failed || cancelled) {
                return null;
            }
            // origin is not copied, so the built Playlist has no origin of its own.
            Playlist p = new Playlist();
            p.playlistId = ownerClassName;
            p.folder = p.name = storageKey;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            p.items.addAll(tracks);
            p.fileDir = fileDir; p.descDir = descDir; p.titleDir = titleDir; p.typeDir = typeDir;
            p.rootPath = rootPath; p.mediaType = mediaType; p.sortOrder = sortOrder; p.description = description;
            p.comment = comment; p.author = author; p.version = version; p.category = category;
            p.coverArt = coverArt; p.language = language; p.homepage = homepage; p.slug = slug;
            p.releaseDateUTC = releaseDateUTC; p.source = source; p.genre = genre; p.imageUri = imageUri;
            p.coverImage = coverImage; p.currentTrack = currentTrack; p.currentPosition = currentPosition;
            p.flags = flags; p.shuffleEnabled = shuffleEnabled; p.shuffle = shuffle; p.repeat = repeat;
            p.savedDate = savedDate; p.loadedDate = loadedDate;
            return p;
        }

        public void cancel() {
            // Cancelling before expand runs means expand adds nothing and build returns null.
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isPending() {
            // This is true only while expand has not started and no cancel has come.
            return !started && !cancelled;
        }
    }

    /**
     * Saves a playlist as JSON in the app's files dir, with the time it was saved, and loads it
     * back: open reads the file and its time, readPlaylist gives the playlist. Writing CANCELLED to
     * loadState stops an open that has not finished reading.
     */
    public static class PlaylistLoader {
        /**
         * CANCELLED is written from outside, and once set, finish never replaces it.
         */
        public enum LoadState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * This field is volatile so that a CANCELLED written on another thread is seen by open's
         * read loop.
         */
        public volatile LoadState loadState;
        /**
         * Milliseconds from System.currentTimeMillis at save time, stored as "savedTime" and read
         * back by open.
         */
        public long fileTimestamp;
        private Playlist playlist;
        private JSONObject json;

        public PlaylistLoader() {
            loadState = LoadState.LOADING;
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
            loadState = LoadState.SAVING;
        }

        public void open(Context context, String filename) throws IOException {
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream text = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // Cancellation is checked before each 8 KB read.
                for (int n; !isCancelled() && (n = in.read(buffer)) > 0; ) {
                    text.write(buffer, 0, n);
                }
                // After a cancel, json stays null and fileTimestamp keeps its old value, so
                // readPlaylist must only follow an open that ended LOADED.
                if (!isCancelled()) {
                    json = new JSONObject(text.toString("UTF-8"));
                    // A file without "savedTime" throws JSONException, which ends the open as
                    // FAILED.
                    fileTimestamp = json.getLong("savedTime");
                }
                finish(LoadState.LOADED);
            } catch (IOException | JSONException e) {
                finish(LoadState.FAILED);
                // JSONException is wrapped so that callers only handle IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        /**
         * This needs the json from a completed open and leaves loadState unchanged.
         */
        public Playlist readPlaylist(Context context) throws IOException {
            try {
                Playlist p = new Playlist();
                // JSONObject.put with a null value removes the key, so fields that were null at
                // save time are absent from the file, and optString(key, null) restores them as
                // null.
                p.playlistId = json.optString("playlistId", null);
                p.folder = json.optString("folder", null);
                p.name = json.optString("name", null);
                // A name that no constant has raises IllegalArgumentException, which is rethrown
                // as IOException, just like a missing key.
                p.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                p.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject t = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(t.getString("uri"), t.optString("title", null),
                            t.optString("description", null), AudioSource.valueOf(t.getString("source")));
                    item.artist = t.optString("artist", null);
                    item.album = t.optString("album", null);
                    item.year = t.optString("year", null);
                    p.items.add(item);
                }
                // The saved cursor is restored unchecked, and -1 comes back as no track.
                p.currentIndex = json.getInt("currentIndex");
                return p;
            } catch (JSONException | IllegalArgumentException e) {
                throw new IOException(e);
            }
        }

        /**
         * Needs the PlaylistLoader(Playlist) constructor. MODE_PRIVATE replaces any earlier file
         * of the same name.
         */
        public void save(Context context, String filename) throws IOException {
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items) {
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year).put("source", item.source.name()));
                }
                // The time is taken just before writing and kept both in the file and in this
                // field, so a later open can compare the two.
                fileTimestamp = System.currentTimeMillis();
                // These keys and enum names are exactly the ones readPlaylist reads.
                out.write(new JSONObject().put("savedTime", fileTimestamp).put("playlistId", playlist.playlistId)
                        .put("folder", playlist.folder).put("name", playlist.name)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks).toString().getBytes("UTF-8"));
                finish(LoadState.SAVED);
            } catch (IOException | JSONException e) {
                finish(LoadState.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        private void finish(LoadState state) {
            // Once an open has been cancelled, its later finish(LOADED) or finish(FAILED) leaves
            // isCancelled true.
            if (loadState != LoadState.CANCELLED) {
                loadState = state;
            }
        }

        public boolean isFailed() {
            return loadState == LoadState.FAILED;
        }

        public boolean isCancelled() {
            return loadState == LoadState.CANCELLED;
        }

        public boolean isLoading() {
            return loadState == LoadState.LOADING;
        }

        public boolean isSaving() {
            return loadState == LoadState.SAVING;
        }
    }
}
