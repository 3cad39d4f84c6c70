/*
 * Runs AudioCacheService under Robolectric against a local HTTP server on 127.0.0.1. The server
 * serves a 100000-byte tone, a 500 error, an HTML page and an endless slow stream. The tests check
 * downloads, deletes, cancels, errors, index saves and merges through the service's broadcasts,
 * files and cache items. Each test builds cache services with startCacheService, sends work
 * through bound calls or onStartCommand, then calls settle. settle starts any services the app
 * asked for and idles the main looper until a condition on the recorded broadcasts or the service
 * holds. The static map registry is cleared in setUp and stopCacheServices, so a later service
 * must read the index back from disk.
 */
package com.dalveto.ringtonesmlhero;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * Drives AudioCacheService as the screens do (bound calls and AudioCache intents). The services it
 * starts run for real: each started intent is handed to one instance per service class.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix shared by every AudioCache action, broadcast and extra name built below.
     */
    private static final String PREFIX = "com.dalveto.ringtonesmlhero.";
    /**
     * Index file names: CURRENT is the one made current by default, and OLD is switched to
     * mid-download or merged into CURRENT.
     */
    private static final String CURRENT = "audio_cache.dat";
    private static final String OLD = "Audio476308_cache.dat";
    /**
     * Body served by /tone.wav and compared byte for byte with the downloaded file; setUp fills it
     * with the low byte of each index, so it is never all zeros.
     */
    private static final byte[] TONE = new byte[100000];

    private Application app;
    private HttpServer server;
    private ExecutorService executor;
    private String base;
    /**
     * Released once /slow.wav has written its first 1 KB, so a cancel is only tried after bytes
     * are flowing.
     */
    private final CountDownLatch streaming = new CountDownLatch(1);
    /**
     * Every local broadcast received, in arrival order; find scans all of it and keeps the last
     * match.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * One controller per service class name, built lazily by settle and reused for every later
     * started intent of that class.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ServiceController<AudioCacheService>> cacheServices = new ArrayList<>();
    /**
     * Incremented for each intent settle delivers, so start ids stay unique through a test.
     */
    private int startId;

    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The registry of maps is static; each test starts like a new process.
        AudioCacheService.registerCache(CURRENT, null);
        AudioCacheService.registerCache(OLD, null);
        for (int i = 0; i < TONE.length; i++) {
            TONE[i] = (byte)i;
        }
        // Port 0 binds any free port; base reads the chosen one back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets the endless /slow.wav handler run beside other requests; shutdownNow
        // in tearDown interrupts it.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/tone.wav", exchange -> respond(exchange, 200, "audio/wav", TONE));
        // The empty body makes respond send length -1, so the 500 carries no body at all.
        server.createContext("/broken.wav", exchange -> respond(exchange, 500, "audio/wav", new byte[0]));
        // Served with the tone as body but an HTML content type, so only the header separates it
        // from /tone.wav.
        server.createContext("/page.wav", exchange -> respond(exchange, 200, "text/html; charset=utf-8", TONE));
        // Sends 1 KB every 5 ms of a 16 MB body until the client goes away.
        server.createContext("/slow.wav", exchange -> {
            // Declares the full length so the client sees a fixed-length response and keeps
            // reading; at 1 KB per 5 ms the 16777216 bytes would take about 82 s, far beyond
            // settle's 2000 rounds.
            exchange.sendResponseHeaders(200, 1 << 24);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(TONE, 0, 1024);
                    out.flush();
                    // Only the first call matters; later calls leave the count at zero.
                    streaming.countDown();
                    Thread.sleep(5);
                }
            } catch (IOException | InterruptedException e) {
                // The download was stopped
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        IntentFilter filter = new IntentFilter();
        // Only these six broadcast actions are recorded, so find never sees any other.
        for (String action : new String[] {"DOWNLOADED", "DELETED", "ERROR", "LOADED", "SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + action);
        }
        // An intent matches only if every category it carries is in the filter, so broadcasts that
        // carry the default category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager outlives the test, so no receiver may stay registered with it.
        stopCacheServices();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Also destroys the services settle built, which stopCacheServices leaves alone.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Stops at once without waiting for open exchanges; shutdownNow then interrupts the slow
        // handler's sleep, which ends its loop.
        server.stop(0);
        executor.shutdownNow();
    }

    @Test
    public void downloadStoresTheFileAndPlaysIt() {
        // countPlays counts each time this broadcast is sent.
        PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), 0);
        AudioCacheService service = startCacheService(null);
        String url = base + "/tone.wav";
        Intent download = cacheIntent("DOWNLOAD").putExtra(PREFIX + "extra.FROM_URI", url)
                .putExtra(PREFIX + "extra.AUTOPLAY", true).putExtra(PREFIX + "extra.AUTOPLAY_INTENT", play);
        // A screen sends DOWNLOAD while its bind is not yet connected; once bound it sets the file,
        // which must keep the item of that download.
        service.onStartCommand(download, 0, 1);
        service.setCurrentFile(CURRENT);
        settle(() -> find("DOWNLOADED", url) != null);
        String path = service.getCachePath(url);
        assertEquals(path, find("DOWNLOADED", url).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertArrayEquals(TONE, readFile(path));
        assertTrue(service.isInCache(url));
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, service.getCacheItem(url).status);
        // One play so far: the autoplay intent fired once when the download finished.
        assertEquals(1, countPlays());
        assertNull(downloadNotice());
        settle(() -> true); // runs the index save that follows a download

        // "Stream now" on the cached track plays it at once, and neither it nor a call without a
        // url leaves the download notice showing.
        assertTrue(service.download(url, false, true, play));
        // An empty url is refused with false.
        assertFalse(service.download("", false, true, play));
        // Neither call started a service, so the cached url was served without a new DOWNLOAD.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNull(downloadNotice());
        assertEquals(2, countPlays());
        // ALREADY_IN_CACHE reaches the receiver only once the main looper runs, so it is checked
        // after idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(find("ALREADY_IN_CACHE", url));
    }

    @Test
    public void deleteRemovesTheFile() {
        AudioCacheService service = startCacheService(CURRENT);
        String url = base + "/tone.wav";
        String path = download(service, url);
        service.onStartCommand(cacheIntent("DELETE").putExtra(PREFIX + "extra.FROM_URI", url), 0, 2);
        settle(() -> find("DELETED", url) != null);
        assertEquals(path, find("DELETED", url).getStringExtra(PREFIX + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isInCache(url));
        // The entry is kept but reset to READY, not removed.
        assertEquals(CacheItem.CacheItemStatus.READY, service.getCacheItem(url).status);

        // A delete that ends after a switch to another file resets the entry of the map that
        // held it, and leaves the new one alone.
        broadcasts.clear();
        String again = download(service, url);
        service.onStartCommand(cacheIntent("DELETE").putExtra(PREFIX + "extra.FROM_URI", url), 0, 3);
        // The switch comes right after the DELETE, before its work has run.
        service.setCurrentFile(OLD);
        // Waits on the file and on the CURRENT map itself, since the service now reports on OLD.
        settle(() -> !new File(again).exists() && !AudioCacheService.getCacheMap(CURRENT).isInCache(url));
        assertFalse(service.isTracked(url));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() {
        AudioCacheService service = startCacheService(CURRENT);
        String url = base + "/slow.wav";
        assertTrue(service.downloadFile(url));
        // Waits for both bytes on the wire and DOWNLOADING, so the cancel hits a transfer in
        // progress rather than a queued one.
        settle(() -> (streaming.getCount() == 0)
                && (service.getCacheItem(url).status == CacheItem.CacheItemStatus.DOWNLOADING));
        service.cancelDownload(url);
        settle(() -> service.getCacheItem(url).status == CacheItem.CacheItemStatus.CANCELLED);
        assertFalse(service.isInCache(url));
        // Neither the file nor the partial download is left in the cache directory.
        assertEquals(0, new File(service.getCachePath(url)).getParentFile().list().length);
        assertNull(downloadNotice());
    }

    @Test
    public void aServerErrorOrAWebPageEndsInErrorWithTheUrl() {
        AudioCacheService service = startCacheService(CURRENT);
        // Each case pairs a path with text its ERROR message must contain: the status code 500, or
        // the content type text/html.
        String[][] cases = {{"/broken.wav", "500"}, {"/page.wav", "text/html"}};
        for (String[] c : cases) {
            String url = base + c[0];
            service.downloadFile(url);
            settle(() -> find("ERROR", url) != null);
            assertTrue(find("ERROR", url).getStringExtra(PREFIX + "extra.ERROR_MESSAGE").contains(c[1]));
            assertEquals(CacheItem.CacheItemStatus.ERROR, service.getCacheItem(url).status);
            assertFalse(new File(service.getCachePath(url)).exists());
        }
        assertNull(downloadNotice());

        // One that fails after a switch to another file ends all the same, and may be asked for again.
        String url = base + "/broken.wav";
        service.downloadFile(url);
        service.setCurrentFile(OLD);
        // The wait ends once the download notice is gone; isQueued then shows the url is no longer
        // held.
        settle(() -> downloadNotice() == null);
        assertFalse(service.isQueued(url));
    }

    @Test
    public void savedIndexLoadsBackInANewProcess() {
        AudioCacheService first = startCacheService(CURRENT);
        String done = base + "/tone.wav";
        String paused = base + "/other.wav";
        String path = download(first, done);
        // Every finished download saves the index; the SAVE_CACHE below must not meet that save.
        settle(() -> find("SAVED", CURRENT) != null);
        broadcasts.clear();
        // An entry that has a state but no file, to check that a non-downloaded status survives
        // the round trip.
        first.setItemState(paused, CacheItem.CacheItemStatus.PAUSED);
        first.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 2);
        settle(() -> find("SAVED", CURRENT) != null);
        // Read before the stop, since the first service's maps go with it.
        String fileName = first.getCacheItem(done).fileName;

        // Destroys the first service and clears the registry, so second must load CURRENT from
        // disk.
        stopCacheServices();
        AudioCacheService second = startCacheService(CURRENT);
        settle(() -> find("LOADED", CURRENT) != null);
        CacheItem item = second.getCacheItem(done);
        assertTrue(item.downloaded);
        assertEquals(CacheItem.CacheItemStatus.DOWNLOADED, item.status);
        assertEquals(fileName, item.fileName);
        assertEquals(path, second.getCachePath(done));
        assertFalse(second.getCacheItem(paused).downloaded);
        assertEquals(CacheItem.CacheItemStatus.PAUSED, second.getCacheItem(paused).status);
    }

    @Test
    public void aDownloadEndingAfterAFileSwitchIsRecordedInItsOwnFile() {
        AudioCacheService service = startCacheService(CURRENT);
        String url = base + "/tone.wav";
        service.downloadFile(url);
        service.setCurrentFile(OLD);
        settle(() -> find("DOWNLOADED", url) != null);
        // After the switch the service tracks only OLD, so the url is not in it.
        assertFalse(service.isTracked(url));
        assertNull(downloadNotice());

        stopCacheServices();
        // A fresh load of CURRENT finds the url, so the result was written to the index that was
        // current when the download began.
        AudioCacheService next = startCacheService(CURRENT);
        settle(() -> find("LOADED", CURRENT) != null);
        assertTrue(next.isInCache(url));
        assertArrayEquals(TONE, readFile(next.getCachePath(url)));
    }

    @Test
    public void requestMergeAndDeleteFoldsTheOldFileIntoTheCurrentOne() {
        String oldUrl = base + "/old.wav";
        String newUrl = base + "/new.wav";
        // An earlier version kept its index in OLD.
        AudioCacheService earlier = startCacheService(OLD);
        earlier.setItemState(oldUrl, CacheItem.CacheItemStatus.STOPPED);
        earlier.onStartCommand(cacheIntent("SAVE_CACHE"), 0, 2);
        settle(() -> find("SAVED", OLD) != null);
        stopCacheServices();

        AudioCacheService service = startCacheService(CURRENT);
        service.setItemState(newUrl, CacheItem.CacheItemStatus.PAUSED);
        // Asks for OLD to be loaded, merged into the current map and deleted; the work runs as
        // started services inside settle.
        service.requestMergeAndDelete(OLD);
        File oldFile = app.getFileStreamPath(OLD);
        settle(() -> (find("LOADED", OLD) != null) && !oldFile.exists());
        assertEquals(CacheItem.CacheItemStatus.STOPPED, service.getCacheItem(oldUrl).status);
        assertEquals(CacheItem.CacheItemStatus.PAUSED, service.getCacheItem(newUrl).status);
        // Once merged, OLD's map is gone from the registry.
        assertNull(AudioCacheService.getCacheMap(OLD));
        // The merged file is not asked for again.
        settle(() -> true);
        service.requestMergeAndDelete(OLD);
        assertNull(shadowOf(app).peekNextStartedService());
    }

    /** Creates the service and makes the file, if any, current, as the screens do once bound. */
    private AudioCacheService startCacheService(String filename) {
        // create() runs onCreate only; no start command is sent, as with a service that is only
        // bound.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        cacheServices.add(controller);
        if (filename != null) {
            controller.get().setCurrentFile(filename);
        }
        return controller.get();
    }

    /** Stops the cache services; the maps they kept in memory go too, as at the end of a process. */
    private void stopCacheServices() {
        for (ServiceController<AudioCacheService> controller : cacheServices) {
            controller.destroy();
        }
        cacheServices.clear();
        // Clearing both registry entries makes the next service read its index from disk.
        AudioCacheService.registerCache(CURRENT, null);
        AudioCacheService.registerCache(OLD, null);
        broadcasts.clear();
    }

    /**
     * Starts a download through the bound call and returns its cache path once DOWNLOADED has been
     * broadcast; fails the test if downloadFile refuses the url.
     */
    private String download(AudioCacheService service, String url) {
        assertTrue(service.downloadFile(url));
        settle(() -> find("DOWNLOADED", url) != null);
        return service.getCachePath(url);
    }

    /**
     * Explicit intent with no data uri, aimed at AudioCacheService, with the action named PREFIX +
     * "AudioCache.action." + action.
     */
    private static Intent cacheIntent(String action) {
        return new Intent(PREFIX + "AudioCache.action." + action, null,
                RuntimeEnvironment.getApplication(), AudioCacheService.class);
    }

    /**
     * Starts the services the app asked for and delivers the main thread's work until the
     * condition holds, for at most 10 s.
     */
    private void settle(BooleanSupplier condition) {
        // 2000 rounds, each with a sleep of at least 5 ms, set the time limit.
        for (int i = 0; i < 2000; i++) {
            Intent next;
            // getNextStartedService removes each intent it returns, so every start is delivered
            // once, and starts made while handling one are picked up in the same loop.
            while ((next = shadowOf(app).getNextStartedService()) != null) {
                String name = next.getComponent().getClassName();
                ServiceController<? extends Service> controller = services.get(name);
                if (controller == null) {
                    try {
                        // Loads the class named by the intent's component; asSubclass throws
                        // ClassCastException if it is not a Service.
                        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                    } catch (ClassNotFoundException e) {
                        throw new AssertionError(e);
                    }
                    services.put(name, controller);
                }
                controller.withIntent(next).startCommand(0, ++startId);
            }
            // Idling runs posted main-thread work, including LocalBroadcastManager deliveries,
            // before the condition is tested.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The sleep gives download and server threads real time to progress between
                // rounds.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("timed out");
    }

    /** The last AudioCache broadcast of that action for the url or file name. */
    private Intent find(String action, String key) {
        Intent found = null;
        for (Intent intent : broadcasts) {
            // A broadcast matches on any of three extras, so one lookup serves url-keyed
            // broadcasts and file-keyed ones such as SAVED and LOADED.
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + action)
                    && (key.equals(intent.getStringExtra(PREFIX + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(PREFIX + "extra.FILE"))
                    || key.equals(intent.getStringExtra(PREFIX + "extra.FILENAME")))) {
                found = intent;
            }
        }
        return found;
    }

    /**
     * Counts every test.PLAY broadcast the application has sent; the count grows through a test,
     * so the first test expects 1 and then 2.
     */
    private int countPlays() {
        int count = 0;
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.PLAY".equals(intent.getAction())) {
                count++;
            }
        }
        return count;
    }

    /**
     * The notification posted under the download id, or null when none is showing.
     */
    private Object downloadNotice() {
        NotificationManager manager = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getNotification(R.id.audio_download_notification);
    }

    private static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private static void respond(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // For HttpServer, -1 means no body, while 0 would mean a chunked body of unknown length.
        exchange.sendResponseHeaders(code, (body.length > 0) ? body.length : -1);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
