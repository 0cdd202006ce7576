/*
 * Tests AudioCacheService under Robolectric against a local HTTP server on a free port. The
 * receiver turns each recorded broadcast into a short string (action suffix, status, subject,
 * message), and tests wait on these strings or on service state through ServiceRunner. Paths under
 * /held send three bytes and then block on a latch, so a test can cancel, select another cache or
 * save while a download is mid-way. tearDown opens the latch, stops the server, unregisters the
 * receiver and calls destroyAll.
 */
package com.valvarix.sykrdalyinsurance;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String PREFIX = "com.valvarix.sykrdalyinsurance.";
    /**
     * Served as every response body; its length is the declared Content-Length, held responses
     * included.
     */
    private static final byte[] AUDIO = "ID3 pretend audio bytes".getBytes();

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> broadcasts = new ArrayList<>();
    /**
     * newService registers each built service with it, and tearDown calls destroyAll on it.
     */
    private final ServiceRunner services = new ServiceRunner();
    /**
     * Opened once the server has flushed the first three bytes of a /held response.
     */
    private final CountDownLatch heldRequested = new CountDownLatch(1);
    /**
     * Opened by a test or by tearDown to let a held response send its remaining bytes.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private String base;
    private AudioCacheService service;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String status = intent.getStringExtra(PREFIX + "extra.STATUS");
            String uri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
            String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
            // The subject is the source uri, else the cache filename, else the FILE extra.
            String about = uri != null ? uri : filename != null ? filename : intent.getStringExtra(PREFIX + "extra.FILE");
            String message = intent.getStringExtra(PREFIX + "extra.ERROR_MESSAGE");
            // For example, a STATUS_CHANGE action with status QUEUED for base + one.mp3 is
            // recorded as "STATUS_CHANGE QUEUED " followed by that uri; an ERROR also appends its
            // message.
            broadcasts.add(action.substring(action.lastIndexOf('.') + 1) + (status == null ? "" : " " + status) + " " + about
                    + (message == null ? "" : " " + message));
        }
    };

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Paths ending in .html get a text/html type, which the tests expect the service to
            // reject.
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(200, AUDIO.length);
            try (OutputStream body = exchange.getResponseBody()) {
                // Flushing the first bytes lets the client start writing the file before the
                // handler waits on the latch, for up to 10 seconds.
                if (path.startsWith("/held")) {
                    body.write(AUDIO, 0, 3);
                    body.flush();
                    heldRequested.countDown();
                    release.await(10, TimeUnit.SECONDS);
                    body.write(AUDIO, 3, AUDIO.length - 3);
                } else {
                    body.write(AUDIO);
                }
            } catch (Exception ignored) {
                // the client went away
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

        IntentFilter filter = new IntentFilter();
        // Only these eight AudioCache actions are recorded; any other broadcast is ignored.
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "STATUS_CHANGE", "SAVED", "LOADED", "DELETED", "ERROR"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        // Needed so that broadcasts carrying CATEGORY_DEFAULT match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        service = newService();
    }

    @After
    public void tearDown() {
        // Releases any handler still blocked on the latch so it does not wait out its 10 seconds.
        release.countDown();
        server.stop(0);
        // LocalBroadcastManager outlives the test: no receiver of this one may stay on it.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        services.destroyAll();
    }

    private AudioCacheService newService() {
        // The service is only created, not started; commands reach it by calling onStartCommand
        // directly.
        return services.add(Robolectric.buildService(AudioCacheService.class).create().get());
    }

    private void await(BooleanSupplier condition) throws InterruptedException {
        services.await(condition, broadcasts);
    }

    private void runStartedServices() {
        services.runStartedServices();
    }

    private void awaitBroadcast(String broadcast) throws InterruptedException {
        await(() -> broadcasts.contains(broadcast));
    }

    private void send(String action, String extra, String value) {
        // Calls onStartCommand straight away with startId 1 and one string extra, for example
        // DOWNLOAD with FROM_URI.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action." + action).putExtra(PREFIX + "extra." + extra, value), 0, 1);
    }

    private String download(String name) throws InterruptedException {
        String uri = base + name;
        send("DOWNLOAD", "FROM_URI", uri);
        awaitBroadcast("DOWNLOADED " + uri);
        return uri;
    }

    @Test
    public void downloadsTwoUrisThenReportsCachedOne() throws Exception {
        String first = base + "one.mp3";
        String second = base + "two.mp3";
        send("DOWNLOAD", "FROM_URI", first);
        send("DOWNLOAD", "FROM_URI", second);
        // The service runs in the foreground while downloads are pending and leaves the foreground
        // once both finish.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        assertFalse(shadowOf(service).isForegroundStopped());

        awaitBroadcast("DOWNLOADED " + first);
        awaitBroadcast("DOWNLOADED " + second);
        assertTrue(broadcasts.containsAll(List.of("STATUS_CHANGE QUEUED " + first, "DOWNLOADING " + first,
                "STATUS_CHANGE DOWNLOADING " + second, "STATUS_CHANGE DOWNLOADED " + second)));
        assertTrue(shadowOf(service).isForegroundStopped());

        // Binding returns a ServiceBinder whose getService is this same instance, cast without a
        // check.
        AudioCacheService bound = ((ServiceBinder<AudioCacheService>) service.onBind(new Intent())).getService();
        assertTrue(bound.isCached(first));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, bound.getItem(second).status);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(bound.getPath(second)).toPath()));
        assertTrue(bound.getPath(first).startsWith(bound.getCacheDirectory()));

        // A uri that is already cached is answered with ALREADY_IN_CACHE and does not bring the
        // service back to the foreground.
        send("DOWNLOAD", "FROM_URI", first);
        awaitBroadcast("ALREADY_IN_CACHE " + first);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void firstSelectionKeepsEarlierDownloadsAndEndsOneStillRunning() throws Exception {
        String uri = download("one.mp3");
        String held = base + "held.mp3";
        send("DOWNLOAD", "FROM_URI", held);
        // Waits until the held download is under way before switching caches.
        await(() -> heldRequested.getCount() == 0);

        // Selecting a cache for the first time keeps what was already cached, and the running
        // download still ends once it is released.
        service.selectCache("chosen.json");
        assertTrue(service.isCached(uri));
        release.countDown();
        await(() -> shadowOf(service).isForegroundStopped());
    }

    @Test
    public void htmlAnswerIsAnErrorAndCancelLeavesNoFile() throws Exception {
        String page = base + "page.html";
        send("DOWNLOAD", "FROM_URI", page);
        await(() -> service.getItem(page).status == CacheItem.CacheStatus.ERROR);
        assertTrue(broadcasts.contains("ERROR " + page + " Unacceptable content type text/html; charset=utf-8 for " + page));
        // A rejected download leaves no file at its path.
        assertFalse(new File(service.getPath(page)).exists());

        String held = base + "held.mp3";
        send("DOWNLOAD", "FROM_URI", held);
        await(() -> heldRequested.getCount() == 0);
        // Waiting for the file means the cancel hits a copy in progress rather than a queued
        // request.
        await(() -> new File(service.getPath(held)).exists());
        service.cancelDownload(held);
        // Runs the services started so far, before the held response is released.
        runStartedServices();
        release.countDown();
        await(() -> broadcasts.contains("STATUS_CHANGE CANCELLED " + held));
        assertFalse(new File(service.getPath(held)).exists());
        assertFalse(service.isCached(held));
    }

    @Test
    public void deleteRemovesCachedFileOnly() throws Exception {
        String uri = download("one.mp3");
        String path = service.getPath(uri);

        send("DELETE", "FROM_URI", uri);
        awaitBroadcast("DELETED " + uri);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));

        broadcasts.clear();
        // Deleting a uri that was never cached produces no broadcast at all.
        send("DELETE", "FROM_URI", base + "never.mp3");
        runStartedServices();
        assertEquals(List.of(), broadcasts);
    }

    @Test
    public void savedMapLoadsIntoNewServiceAndUnchangedMapIsNotSaved() throws Exception {
        service.selectCache("saved.json");
        String uri = download("one.mp3");
        awaitBroadcast("SAVED saved.json");

        // A change made after the saver wrote the file, before its result arrives, is still to save.
        app.getFileStreamPath("saved.json").delete();
        send("SAVE_CACHE", "FILENAME", "saved.json");
        services.start(shadowOf(app).getNextStartedService());
        // Polls every 5 ms until the started saver has written the file.
        do {
            Thread.sleep(5);
        } while (!app.getFileStreamPath("saved.json").exists());
        // This change lands after the write but before the saver's result is handled.
        service.setStatus(uri, CacheItem.CacheStatus.READY);
        broadcasts.clear();
        awaitBroadcast("SAVED saved.json");
        // Because that change is not saved yet, an ONLY_IF_CHANGED request still starts a saver.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertNotNull(shadowOf(app).peekNextStartedService());
        broadcasts.clear();
        awaitBroadcast("SAVED saved.json");

        long written = app.getFileStreamPath("saved.json").lastModified();
        // Nothing has changed since the last save, so no service starts and the file's time stays
        // the same.
        service.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE")
                .putExtra(PREFIX + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertNull(shadowOf(app).peekNextStartedService());
        assertEquals(written, app.getFileStreamPath("saved.json").lastModified());

        service.onDestroy();
        AudioCacheService.putCache("saved.json", null);
        service = newService();
        // Loaded while another map is current: reported, and the name can be loaded again.
        send("LOAD_CACHE", "FILENAME", "saved.json");
        awaitBroadcast("LOADED saved.json");
        AudioCacheService.putCache("saved.json", null);
        broadcasts.clear();
        // isCached is false right after selectCache and true after LOADED, so the map is loaded in
        // the background before the service answers from it.
        service.selectCache("saved.json");
        assertFalse(service.isCached(uri));
        awaitBroadcast("LOADED saved.json");
        assertTrue(service.isCached(uri));
        assertTrue(new File(service.getPath(uri)).exists());
    }

    @Test
    public void mergeLoadTakesOverSavedMapAndUpdaterWritesLateDownload() throws Exception {
        service.selectCache("first.json");
        String uri = download("one.mp3");
        String late = base + "held.mp3";
        send("DOWNLOAD", "FROM_URI", late);
        await(() -> heldRequested.getCount() == 0);

        // Switching caches saves first.json while the held download for it is still running.
        service.selectCache("second.json");
        awaitBroadcast("SAVED first.json");
        assertFalse(service.isCached(uri));
        release.countDown();
        awaitBroadcast("DOWNLOADED " + late);
        // Reads first.json from disk until it lists the late download; a read that throws counts
        // as not yet.
        await(() -> {
            try {
                return AudioCacheLoader.load(app, "first.json").isCached(late);
            } catch (Exception e) {
                return false;
            }
        });

        // The merge load brings both the earlier download and the late one into the current map.
        service.startMergeLoad("first.json");
        awaitBroadcast("LOADED first.json");
        assertTrue(service.isCached(uri));
        assertTrue(service.isCached(late));
        // After the merge, the first.json file is gone from the app's files.
        await(() -> !app.getFileStreamPath("first.json").exists());
    }
}
