/*
 * Exercises Playlist navigation under each repeat mode, shuffling and the three comparison
 * methods, PlaylistExpander building from arrays, resource arrays and an m3u served over local
 * HTTP, PlaylistLoader save and load with its cancelled and failed states, and AudioItem
 * parceling. build() uses each file name as uri, title and description and types the first track
 * "stream" and the rest "asset", so item 0 is always a live stream.
 */
package com.brametix.mastermuraibatuaudiotrack;

import android.content.Context;
import android.os.Parcel;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist build(String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        types[0] = "stream";
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        // The storage key comes back as the loaded playlist's folder.
        builder.storageKey = "Audio220207/list";
        builder.ownerClassName = "Owner";
        return builder.expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousHonourRepeatMode() {
        // With repeat off, next from the last track gives -1 (no track); a further next and a
        // previous end on 0.
        Playlist p = build("a", "b", "c");
        p.setCurrentIndex(2);
        p.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(-1, p.getCurrentIndex());
        p.moveToNext(Playlist.AdvanceReason.MANUAL);
        p.moveToPrevious();
        assertEquals(0, p.getCurrentIndex());
        // ALL_TRACKS wraps both ways: previous from 0 gives "c", next from 2 gives 0.
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        p.moveToPrevious();
        assertEquals("c", p.getCurrentItem().uri);
        p.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, p.getCurrentIndex());
        // ONE_TRACK holds the track only on COMPLETED; a MANUAL next still advances from 0 to 1.
        p.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        p.moveToNext(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, p.getCurrentIndex());
        p.moveToNext(Playlist.AdvanceReason.MANUAL);
        assertEquals(1, p.getCurrentIndex());
        // Index 3 is past the three tracks, so getItem returns null.
        assertNull(p.getItem(3));
        assertFalse(p.isValidIndex(-1));
        assertTrue(p.getItem(0).source.isLiveStream());
    }

    @Test
    public void shuffleKeepsCurrentTrackAndComparisonsTellOrderFromId() {
        String[] files = new String[30];
        for (int i = 0; i < files.length; i++) {
            files[i] = "t" + i;
        }
        Playlist p = build(files);
        Playlist copy = build(files);
        p.setCurrentIndex(7);
        // The current item t7 stays current after the shuffle, though its index may change.
        p.shuffle();
        assertEquals("t7", p.getCurrentItem().uri);
        // isSamePlaylist ignores order, while hasSameOrder and matches reject the shuffled order.
        assertTrue(p.isSamePlaylist(copy));
        assertFalse(p.hasSameOrder(copy));
        assertFalse(p.matches(copy));
        // Both lookups find t7 at its new index.
        assertEquals(p.getCurrentIndex(), p.indexOf(copy.getItem(7)));
        assertEquals(p.getCurrentIndex(), p.indexOfUri("t7"));
    }

    @Test
    public void expanderReplacesAssetM3uEntryWithItsTracks() {
        new Playlist.PlaylistExpander(context);
        // True for the Audio220207 type and file arrays.
        assertTrue(Playlist.isExpandable(context, R.array.Audio220207_track_types, R.array.Audio220207_track_files));
        Playlist p = new Playlist.PlaylistExpander("Owner", "Audio220207/playlist_693459_417767_220207")
                .loadFromResources(context, R.array.Audio220207_track_files, R.array.Audio220207_track_titles,
                        R.array.Audio220207_track_descriptions, R.array.Audio220207_track_types).build();
        // The asset m3u entry is replaced by its tracks, giving three items.
        assertEquals(3, p.size());
        assertEquals("tone_3.wav Murai Batu 1: third call", p.getUriAt(2) + " " + p.getItem(2).title);
        assertTrue(p.getItem(2).isAsset());
        assertEquals("Owner", p.playlistId);
        // A "playlist" entry that cannot be expanded makes build() return null.
        Playlist.PlaylistExpander missing = new Playlist.PlaylistExpander("Owner", "Audio220207/none");
        assertNull(missing.expand(new String[]{"more.m3u"}, new String[]{"x"}, new String[]{"x"},
                new String[]{"playlist"}).build());
    }

    @Test
    public void expanderReadsRemoteM3u() throws Exception {
        // Port 0 lets the system choose a free port.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/list.m3u", exchange -> {
            // Header, a relative entry, a blank line and an absolute url: the header and blank
            // line add no item, one.mp3 becomes an asset and two.mp3 a downloadable track.
            byte[] body = "#EXTM3U\none.mp3\n\nhttp://127.0.0.1/two.mp3\n".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
            Playlist p = new Playlist.PlaylistExpander("Owner", "f").expand(new String[]{"s", url},
                    new String[]{"S", "L"}, new String[]{"d", "D"}, new String[]{"stream", "playlist"}).build();
            assertEquals(3, p.size());
            assertTrue(p.getItem(0).source.isLiveStream() && p.getItem(1).isAsset() && p.getItem(2).isDownloadable());
        } finally {
            // Stops at once, without waiting for exchanges.
            server.stop(0);
        }
    }

    @Test
    public void loaderSavesAndLoadsWithSavedTime() throws Exception {
        Playlist p = build("a", "b");
        p.setCurrentIndex(1);
        p.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        long before = System.currentTimeMillis();
        new Playlist.PlaylistLoader(p).save(context, "Test_playlist.json");
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.open(context, "Test_playlist.json");
        // The saved file's time lies between just before save and now.
        assertTrue(loader.fileTimestamp >= before && loader.fileTimestamp <= System.currentTimeMillis());
        Playlist read = loader.readPlaylist(context);
        assertTrue(read.hasSameOrder(p) && read.isSamePlaylist(p));
        assertEquals("b", read.getCurrentItem().title);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertTrue(read.getItem(0).source.isLiveStream());
        assertEquals("Audio220207/list", read.folder);

        Playlist.PlaylistLoader cancelled = new Playlist.PlaylistLoader();
        // Set before open, the cancelled state survives opening the file.
        cancelled.loadState = Playlist.PlaylistLoader.LoadState.CANCELLED;
        cancelled.open(context, "Test_playlist.json");
        assertTrue(cancelled.isCancelled());
    }

    @Test
    public void loaderReportsMissingFile() throws Exception {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            // open on a missing file must throw FileNotFoundException and leave the loader failed.
            loader.open(context, "None_playlist.json");
            fail();
        } catch (FileNotFoundException e) {
            assertTrue(loader.isFailed());
        }
    }

    @Test
    public void audioItemTravelsInParcel() {
        // Item 0 is the live stream "s".
        AudioItem item = build("s", "a").getItem(0);
        item.year = "2001";
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinds the parcel so the item is read from its start.
        parcel.setDataPosition(0);
        AudioItem back = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(AudioItem.areSame(item, back));
        assertEquals("2001", back.year);
        // areSame with null is false, and the item is not the same track as AudioItem.empty().
        assertFalse(AudioItem.areSame(back, null) || back.isSameTrack(AudioItem.empty()));
    }
}
