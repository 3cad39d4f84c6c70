/*
 * Exercises Playlist with its PlaylistExpander and PlaylistLoader helpers: building each section
 * from its bundled track arrays, a save and read round trip, read failures, moving through tracks
 * in every repeat mode, shuffling, and expanding remote M3U and PLS lists served by a local HTTP
 * server. section() and array() rebuild a section's list from resource names, so every test starts
 * from a freshly built playlist.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.res.AssetFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private static final String[] SECTIONS = {"476308", "476311", "476314", "476315", "476318"};

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Sets the path and id as the managers' seed does, then adds the section's files, titles,
     * descriptions and types arrays.
     */
    private Playlist section(String nn) {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
        builder.resourcePath = "Audio" + nn + "/playlist_906711_714185_" + nn;
        builder.playlistId = "com.dalveto.ringtonesmlhero.Audio" + nn;
        return builder.withResources(context, array(nn, "files"), array(nn, "titles"), array(nn, "descriptions"),
                array(nn, "types")).build();
    }

    private int array(String nn, String name) {
        return context.getResources().getIdentifier("Audio" + nn + "_track_" + name, "array", context.getPackageName());
    }

    @Test
    public void eachSectionsListFindsItsAssets() throws IOException {
        for (String nn : SECTIONS) {
            // The bundled arrays hold nothing to expand; every track is expected to be an asset.
            assertFalse(Playlist.isExpandable(context, array(nn, "types"), array(nn, "files")));
            Playlist playlist = section(nn);
            assertEquals(3, playlist.size());
            for (int i = 0; i < playlist.size(); i++) {
                assertTrue(playlist.getItem(i).isAsset());
                // Assets are opened as folder + "/" + uri; openFd throws if the file is absent or
                // stored compressed.
                AssetFileDescriptor descriptor = context.getAssets().openFd(playlist.folder + "/" + playlist.getUri(i));
                assertTrue(descriptor.getLength() > 44);
                descriptor.close();
            }
        }
    }

    @Test
    public void saveThenReadGivesTheSamePlaylistAndTimestamp() throws IOException {
        Playlist playlist = section("476311");
        // Sets the optional fields, two of them on an item, so the round trip proves they are
        // written and read back.
        playlist.title = "Tones";
        playlist.artwork = "cover.png";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.getItem(1).album = "Album";
        playlist.getItem(1).year = "2024";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(playlist);
        saver.save(context, "Audio476311_playlist.json");

        Playlist.PlaylistLoader reader = new Playlist.PlaylistLoader();
        reader.read(context, "Audio476311_playlist.json");
        Playlist read = reader.createPlaylist(context);
        // After a successful read the loader must be in none of its failed, cancelled, running or
        // pending states.
        assertFalse(reader.isFailed() || reader.isCancelled() || reader.isRunning() || reader.isPending());
        // The timestamp comes from the file, not from the time of reading.
        assertEquals(saver.timestamp, reader.timestamp);
        assertTrue(read.matches(playlist));
        assertEquals("Tones", read.title);
        assertEquals("cover.png", read.artwork);
        // artist was never set, so it must come back as null rather than as an empty string.
        assertNull(read.artist);
        assertEquals(playlist.folder, read.folder);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
        assertEquals("Album", read.getItem(1).album);
        assertEquals("2024", read.getItem(1).year);
        assertEquals(playlist.getItem(1).description, read.getItem(1).description);
    }

    @Test
    public void aMissingOrBrokenFileFailsTheRead() throws IOException {
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        try {
            loader.read(context, "Audio476308_playlist.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(loader.isFailed());
        }
        OutputStream out = context.openFileOutput("Audio476308_playlist.json", Context.MODE_PRIVATE);
        // A truncated JSON object; reading it must throw an IOException other than
        // FileNotFoundException.
        out.write("{\"timestamp\":1".getBytes("UTF-8"));
        out.close();
        try {
            loader.read(context, "Audio476308_playlist.json");
            fail();
        } catch (FileNotFoundException unexpected) {
            fail();
        } catch (IOException expected) {
            assertTrue(loader.isFailed());
        }
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatModeAtBothEnds() {
        Playlist playlist = section("476314");
        // {repeat mode, start, after next, after the end of the track, after previous}
        Object[][] cases = {
                {Playlist.RepeatMode.OFF, 0, 1, 1, 0},
                {Playlist.RepeatMode.OFF, 2, 2, 2, 1},
                {Playlist.RepeatMode.OFF, -1, 0, 0, 0},
                {Playlist.RepeatMode.ONE_TRACK, 0, 1, 0, 0},
                {Playlist.RepeatMode.ONE_TRACK, 2, 2, 2, 1},
                {Playlist.RepeatMode.ALL_TRACKS, 0, 1, 1, 2},
                {Playlist.RepeatMode.ALL_TRACKS, 2, 0, 0, 1},
        };
        // Each move starts again from the row's start index. ONE_TRACK from 0: a manual next goes
        // to 1 but the end of the track replays 0; ALL_TRACKS from 2 wraps to 0, and previous from
        // 0 wraps to 2; OFF from 2 stays at 2; a start of -1 lands on 0 every way.
        for (Object[] c : cases) {
            String name = c[0] + " from " + c[1];
            playlist.repeatMode = (Playlist.RepeatMode) c[0];
            playlist.setCurrentIndex((Integer) c[1]);
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(name, c[2], playlist.getCurrentIndex());
            playlist.setCurrentIndex((Integer) c[1]);
            playlist.advance(Playlist.AdvanceReason.END_OF_TRACK);
            assertEquals(name, c[3], playlist.getCurrentIndex());
            playlist.setCurrentIndex((Integer) c[1]);
            playlist.previous();
            assertEquals(name, c[4], playlist.getCurrentIndex());
        }
    }

    @Test
    public void shuffleKeepsEveryTrackAndTheCurrentOne() {
        Playlist playlist = section("476315");
        // A second build of the same section; it keeps the built order for comparison.
        Playlist other = section("476315");
        Set<String> uris = new HashSet<>();
        for (int i = 0; i < playlist.size(); i++) {
            uris.add(playlist.getUri(i));
        }
        playlist.setCurrentIndex(1);
        AudioItem current = playlist.getCurrentItem();
        for (int round = 0; round < 10; round++) {
            playlist.shuffle();
            // The item current before shuffling must still be the current one afterwards.
            assertTrue(playlist.isCurrentIndex(playlist.indexOf(current)));
            Set<String> shuffled = new HashSet<>();
            for (int i = 0; i < playlist.size(); i++) {
                shuffled.add(playlist.getUri(i));
            }
            assertEquals(uris, shuffled);
            // matches is expected to be true exactly when the order is unchanged.
            assertEquals(playlist.hasSameOrder(other), playlist.matches(other));
        }
        // Holds whatever order the ten shuffles left.
        assertTrue(playlist.isSamePlaylist(other));
        assertFalse(playlist.isSamePlaylist(null));
        // A list rebuilt in the remembered shuffle mode comes out shuffled.
        boolean reordered = false;
        // Three tracks can come out of a random reorder in their first order, so up to 30 builds
        // are tried before the check fails.
        for (int round = 0; (round < 30) && !reordered; round++) {
            Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(context);
            builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            reordered = !builder.withResources(context, array("476315", "files"), array("476315", "titles"),
                    array("476315", "descriptions"), array("476315", "types")).build().hasSameOrder(other);
        }
        assertTrue(reordered);
        assertFalse(playlist.matches(section("476318")));
    }

    @Test
    public void aRemotePlaylistFileExpandsIntoItsTracks() throws IOException {
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .m3u get a two-track M3U list, all others a one-entry PLS list;
            // paths starting with /missing get status 404.
            byte[] body = (path.endsWith(".m3u") ? "#EXTM3U\n#EXTINF:1,A\nhttp://127.0.0.1/a.mp3\nhttp://127.0.0.1/b.mp3\n"
                    : "[playlist]\nNumberOfEntries=1\nFile1=http://127.0.0.1/c.mp3\nTitle1=C\n").getBytes("UTF-8");
            exchange.sendResponseHeaders(path.startsWith("/missing") ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("id", "Radio");
            Playlist playlist = expander.addTracks(new String[] {base + "/list.m3u", base + "/list.pls", "x.wav"},
                    new String[] {"M", "P", "X"}, new String[] {"", "", ""}, new String[] {"URL", "URL", "ASSET"}).build();
            // The M3U entry expands into two tracks, the PLS entry into one, and the ASSET entry
            // is kept as is: 2 + 1 + 1 = 4.
            assertEquals(4, playlist.size());
            assertEquals("http://127.0.0.1/b.mp3", playlist.getUri(1));
            assertEquals("http://127.0.0.1/c.mp3", playlist.getUri(2));
            // The track from the PLS list keeps the title passed to addTracks, "P", not the list's
            // own Title1.
            assertEquals("P", playlist.getItem(2).title);
            assertEquals("x.wav", playlist.getUri(3));
            assertFalse(expander.isRunning() || expander.isPending());

            // A remote list that answers 404 makes build() return null.
            assertNull(new Playlist.PlaylistExpander("id", "Radio").addTracks(new String[] {base + "/missing.m3u"},
                    new String[] {"M"}, new String[] {""}, new String[] {"URL"}).build());
        } finally {
            server.stop(0);
        }
    }
}
