/*
 * Drives the three metadata tasks to completion under Robolectric. AssetMetadataTask reads tags
 * from an asset descriptor, and RemoteStreamInfoTask reads them by URL; both get their values from
 * entries registered with ShadowMediaMetadataRetriever. MetadataFetchTask fetches a status page
 * from a local HttpServer built by serve and turns it into a ChoiceResult, or null. Listener calls
 * and markers go into results, and finish idles the main looper until each task is FINISHED so
 * those calls are delivered. The server is stopped after every test.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {
    /**
     * Set by serve; tests that restart the server replace it, and stopServer stops whichever one
     * is left.
     */
    private HttpServer server;
    /**
     * Synchronized because the handler runs on the server's threads while the test reads the list.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Opens on the first request; later requests leave it at zero.
     */
    private final CountDownLatch requested = new CountDownLatch(1);
    /**
     * Listener outputs and markers in the order they happened, all added on the main thread.
     */
    private final List<Object> results = new ArrayList<>();

    @After
    public void stopServer() {
        // Null when a test never served, or already stopped the server and cleared it.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void assetTagsReachTheListenerOnTheMainThread() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                .openFd("Audio476308/playlist_906711_714185_476308/tone_1.wav");
        // Records the close: on JDK 17 the host cannot close a real descriptor without --add-opens.
        AssetFileDescriptor file = new AssetFileDescriptor(asset.getParcelFileDescriptor(),
                asset.getStartOffset(), asset.getLength()) {
            @Override
            public void close() {
                results.add("closed");
            }
        };
        // The shadow looks up its tags by a data source built from the descriptor, offset and
        // length.
        DataSource source = DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Bell");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hero");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        AssetMetadataTask task = new AssetMetadataTask(new MetadataLoadTask.Listener() {
            @Override
            public void onMetadataLoaded(String title, String album, String artist, String year) {
                // Fails if the listener runs anywhere but the main looper, where AsyncTask
                // delivers its result.
                assertSame(Looper.getMainLooper(), Looper.myLooper());
                results.add(new String[]{title, album, artist, year});
            }
        });
        task.execute(file);
        finish(task);
        // "closed" comes before the tags, so the descriptor is closed before the listener hears of
        // the result.
        assertEquals("closed", results.get(0));
        assertArrayEquals(new String[]{"Bell", "Tones", "Hero", "2019"}, (String[]) results.get(1));
    }

    @Test
    public void remoteTagsAreReadByUrlAndAnUnreadableFileGivesNone() throws Exception {
        // The shadow answers for registered URLs itself, so nothing has to listen on port 1.
        String url = "http://127.0.0.1:1/tone.mp3";
        // Only the artist is registered, so the title, album and year come back null.
        ShadowMediaMetadataRetriever.addMetadata(url, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Hero");
        // Makes the retriever throw for this source; the listener is still called, with four
        // nulls.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("http://127.0.0.1:1/bad.mp3"),
                new IllegalArgumentException());
        assertArrayEquals(new String[]{null, null, "Hero", null}, readRemote(url));
        assertArrayEquals(new String[4], readRemote("http://127.0.0.1:1/bad.mp3"));
    }

    @Test
    public void statusPageIsParsedIntoEveryField() throws Exception {
        // Seven comma fields, mapped as the asserts below show: 12 current listeners, 1 online, 40
        // peak, 500 max, 9 unique, 128 bitrate. Everything after the sixth comma, including the
        // comma inside it, is the song title.
        serve("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + "12,1,40,500,9,128,Artist - Song, Part 2</body></html>", null);
        ChoiceResult status = (ChoiceResult) fetch("http://127.0.0.1:" + port() + "/;stream.mp3?x=1");
        // Whatever the stream path and query, the request goes to /7.html.
        assertEquals("/7.html", paths.get(0));
        assertEquals(1, status.online);
        assertEquals(12, status.currentListeners);
        assertEquals(9, status.uniqueListeners);
        assertEquals(40, status.peakListeners);
        assertEquals(500, status.maxListeners);
        assertEquals(128, status.bitrate);
        assertEquals("Artist - Song, Part 2", status.getSongTitle());
        // empty() returns the same instance each time, with an empty title.
        assertSame(ChoiceResult.empty(), ChoiceResult.empty());
        assertEquals("", ChoiceResult.empty().getSongTitle());
    }

    @Test
    public void downOrGarbageServersGiveNoStatus() throws Exception {
        // Each case expects exactly one listener call with null: four fields here, a non-number
        // first field next, then a page with no HTML body, then a port with no server.
        serve("<html><body>0,1,2,3</body></html>", null);
        assertNull(fetch("http://127.0.0.1:" + port() + "/"));
        server.stop(0);
        serve("<html><body>a,1,2,3,4,5,song</body></html>", null);
        assertNull(fetch("http://127.0.0.1:" + port() + "/"));
        server.stop(0);
        serve("ICY 200 OK stream bytes", null);
        assertNull(fetch("http://127.0.0.1:" + port() + "/"));
        // Port saved before stopping, so the last fetch is sent to a port where the server has
        // gone.
        int downPort = port();
        server.stop(0);
        server = null;
        assertNull(fetch("http://127.0.0.1:" + downPort + "/"));
    }

    @Test
    public void cancelStopsARunningLookup() throws Exception {
        // Holds the response so the task is still waiting on it when cancelled.
        CountDownLatch release = new CountDownLatch(1);
        serve("<html><body>1,1,1,1,1,128,late</body></html>", release);
        MetadataFetchTask task = start("http://127.0.0.1:" + port() + "/");
        // Cancels only once the request has reached the server.
        assertTrue(requested.await(10, TimeUnit.SECONDS));
        task.cancel(true);
        // Lets the server thread answer and the task end, so finish can return.
        release.countDown();
        finish(task);
        assertTrue(task.isCancelled());
        // A cancelled AsyncTask runs onCancelled instead of onPostExecute, so the listener is
        // never called.
        assertTrue(results.isEmpty());
    }

    private String[] readRemote(String url) throws InterruptedException {
        results.clear();
        RemoteStreamInfoTask task = new RemoteStreamInfoTask(new MetadataLoadTask.Listener() {
            @Override
            public void onMetadataLoaded(String title, String album, String artist, String year) {
                results.add(new String[]{title, album, artist, year});
            }
        });
        task.execute(url);
        finish(task);
        return (String[]) results.get(0);
    }

    /** Serves the page to every request; a latch holds each answer back until released. */
    private void serve(final String page, final CountDownLatch hold) throws IOException {
        // Port 0 lets the system pick a free port, which port() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                paths.add(exchange.getRequestURI().getPath());
                requested.countDown();
                try {
                    if (hold != null) {
                        // Waits at most 10 seconds, so a hold that is never released cannot hang
                        // the server thread.
                        hold.await(10, TimeUnit.SECONDS);
                    }
                } catch (InterruptedException e) {
                    // Restores the interrupt flag, then answers anyway.
                    Thread.currentThread().interrupt();
                }
                byte[] body = page.getBytes("UTF-8");
                // Sends the exact body length so the client reads the whole page.
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    private int port() {
        return server.getAddress().getPort();
    }

    private MetadataFetchTask start(String uri) {
        MetadataFetchTask task = new MetadataFetchTask(new MetadataFetchTask.Listener() {
            @Override
            public void onMetadataLoaded(ChoiceResult status) {
                // Also adds a null status, which is how fetch tells an unusable page apart from no
                // call.
                results.add(status);
            }
        });
        task.execute(uri);
        return task;
    }

    private Object fetch(String uri) throws InterruptedException {
        results.clear();
        finish(start(uri));
        assertEquals(1, results.size());
        return results.get(0);
    }

    /** Runs the main looper until the task has finished on it, for at most 10 seconds. */
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // AsyncTask marks itself FINISHED only after onPostExecute or onCancelled has run on the
        // main thread, so the listener call has already happened when this loop ends.
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            if (System.currentTimeMillis() > deadline) {
                fail("task still running");
            }
            // The sleep gives the background thread time to work; idling runs the result it posted
            // to the main looper.
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
