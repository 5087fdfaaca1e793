/*
 * Runs AudioCacheService, FileDownloader and the other cache services in one Robolectric process,
 * with runStartedServices acting as the framework. It delivers every recorded start to one
 * ServiceController per class, numbers the starts and destroys a service that stopped itself. A
 * JDK HttpServer on a free local port serves a small audio file, an HTML page, a 404 and a slow
 * file sent in chunks. Every local broadcast from the cache, the downloader and the loader is
 * collected in received, and tests poll with await until a condition on received or on the service
 * holds.
 */
package com.mivorio.dev663676.app661982;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

/**
 * The cache chain as the framework runs it: AudioCacheService starts FileDownloader and the
 * loader, saver and updater; a local HTTP server serves the audio.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    private static final String P = "com.mivorio.dev663676.app661982.";
    /**
     * Filled in setUp with i cast to byte, so the bytes cycle through all 256 values and a shifted
     * or truncated copy fails assertArrayEquals.
     */
    private static final byte[] AUDIO = new byte[3000];
    /** FileDownloader's smallest chunk. */
    private static final int CHUNK = 2 * 1024 * 1024;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Controllers by service class name; an entry means a live instance, and at most one exists
     * per class.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /**
     * Id of each service's latest start, compared with its stopSelf id to decide whether the stop
     * applies.
     */
    private final Map<String, Integer> lastStartId = new HashMap<>();
    /**
     * Filled in arrival order when the main looper is idled; has and last scan it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the slow response after its first chunk until a test, or tearDown, counts it down.
     */
    private final CountDownLatch slowRelease = new CountDownLatch(1);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private int startId;
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < AUDIO.length; i++) {
            AUDIO[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets other requests run while the slow response is held.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/a.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // A fixed length of 3000 is what the TOTAL_BYTES check later expects.
            exchange.sendResponseHeaders(200, AUDIO.length);
            exchange.getResponseBody().write(AUDIO);
            exchange.close();
        });
        // A 200 answer typed as HTML, used to check that the cache ends a non-audio download in
        // ERROR.
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.createContext("/gone.mp3", exchange -> {
            // -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        // One chunk at once, two more when released.
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces three chunks, so the transfer stays open while the handler waits.
            exchange.sendResponseHeaders(200, CHUNK * 3);
            OutputStream body = exchange.getResponseBody();
            body.write(new byte[CHUNK]);
            // Flushed so the first chunk reaches the client before the wait begins.
            body.flush();
            try {
                slowRelease.await();
                body.write(new byte[CHUNK * 2]);
            } catch (Exception ignored) {
            }
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Every action the tests wait for, under each sender's prefix.
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "LOADED", "SAVED"}) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"}) {
            filter.addAction(P + "FileDownloader.broadcast." + action);
        }
        filter.addAction(P + "AudioCacheLoader.broadcast.LOADED");
        // With the category in the filter, intents carrying CATEGORY_DEFAULT match as well;
        // intents with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    /**
     * LocalBroadcastManager outlives the test, so its receivers, and the services' ones, go too.
     */
    @After
    public void tearDown() {
        // Released first, so the server's waiting handler can finish before the server stops.
        slowRelease.countDown();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        for (ServiceController<? extends Service> controller : running.values()) {
            // Each service still running is destroyed, whatever state the test left it in.
            controller.destroy();
        }
        // Delay 0 stops the server at once.
        server.stop(0);
    }

    @Test
    public void downloadIsCachedKeptThroughSaveAndLoadAndDeleted() throws Exception {
        String url = url("/a.mp3");
        AudioCacheService service = cacheService("index1.dat");
        startCache("DOWNLOAD", "FROM_URI", url);
        // Keyed match: DOWNLOADED carrying this URL in FROM_URI, FILE or FILENAME.
        await(() -> has("AudioCache.broadcast.DOWNLOADED", url));
        // The path comes from the service, so the test assumes nothing about where the cache keeps
        // files.
        String path = service.getItemPath(url);
        assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isStored(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
        // Any STATUS_CHANGE counts here, so no key is given.
        assertTrue(has("AudioCache.broadcast.STATUS_CHANGE", null));

        // A second request finds the file and leaves the foreground state again.
        startCache("DOWNLOAD", "FROM_URI", url);
        await(() -> has("AudioCache.broadcast.ALREADY_IN_CACHE", url));
        assertTrue(shadowOf(service).isForegroundStopped());

        // A null FILENAME saves the current index, and SAVED arrives named index1.dat.
        startCache("SAVE_CACHE", "FILENAME", null);
        await(() -> has("AudioCache.broadcast.SAVED", "index1.dat"));
        // In a new process the index comes back from its file before a screen picks it.
        running.remove(AudioCacheService.class.getName()).destroy();
        // Drops the index kept in memory under index1.dat, so only its file can bring the entry
        // back.
        AudioCacheService.putCache("index1.dat", null);
        // A fresh instance with no index chosen yet.
        service = cacheService(null);
        startCache("LOAD_CACHE", "FILENAME", "index1.dat");
        await(() -> has("AudioCacheLoader.broadcast.LOADED", "index1.dat"));
        // The switch comes after the loader's LOADED, the order in which a screen picks a loaded
        // index.
        service.switchFile("index1.dat");
        assertTrue(service.isStored(url));
        // Same path as before the restart: the reloaded entry points at the same file.
        assertEquals(path, service.getItemPath(url));

        startCache("DELETE", "FROM_URI", url);
        await(() -> has("AudioCache.broadcast.DELETED", url));
        // DELETE removes the file as well as the index entry.
        assertFalse(new File(path).exists());
        assertFalse(service.isStored(url));
    }

    @Test
    public void downloadFinishingAfterASwitchIsRecordedInItsOwnIndex() throws Exception {
        String url = url("/a.mp3");
        String gone = url("/gone.mp3");
        AudioCacheService service = cacheService("index2.dat");
        startCache("DOWNLOAD", "FROM_URI", url);
        // Two downloads run at once; one succeeds and the other gets a 404.
        startCache("DOWNLOAD", "FROM_URI", gone);
        // The screen switches to another index before the downloader's broadcasts arrive.
        service.switchFile("other2.dat");
        await(() -> has("AudioCache.broadcast.DOWNLOADED", url) && has("FileDownloader.broadcast.ERROR", gone));
        // The index that was current when the download finished never learns of the URL.
        assertFalse(service.isKnown(url));
        // Both downloads are over, the failed one too, so the foreground state ends.
        assertTrue(shadowOf(service).isForegroundStopped());

        running.remove(AudioCacheService.class.getName()).destroy();
        AudioCacheService.putCache("index2.dat", null);
        service = cacheService("index2.dat");
        // The index comes back from its file before the entry is checked.
        await(() -> has("AudioCache.broadcast.LOADED", "index2.dat"));
        assertTrue(service.isStored(url));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
    }

    @Test
    public void downloadStartedBeforeAnIndexIsChosenStaysInThatIndex() throws Exception {
        String url = url("/a.mp3");
        AudioCacheService service = cacheService(null);
        startCache("DOWNLOAD", "FROM_URI", url);
        // A screen binds and chooses its index while the download runs.
        service.switchFile("index5.dat");
        await(() -> has("AudioCache.broadcast.DOWNLOADED", url));
        // Kept in index5.dat, although no index was chosen when the download began.
        assertTrue(service.isStored(url));
    }

    @Test
    public void refusedOrMissingDownloadEndsInErrorWithTheKey() throws Exception {
        AudioCacheService service = cacheService("index3.dat");
        // A request without a key leaves the foreground state at once.
        startCache("DOWNLOAD", "FROM_URI", null);
        assertTrue(shadowOf(service).isForegroundStopped());
        // Two refusals: a 200 typed as HTML and a 404; each must end in the cache's ERROR with the
        // URL as key and a message.
        for (String url : new String[]{url("/page"), url("/gone.mp3")}) {
            startCache("DOWNLOAD", "FROM_URI", url);
            await(() -> has("AudioCache.broadcast.ERROR", url));
            assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
            assertNotNull(last("AudioCache.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        }
        // Neither request ever counts as downloaded.
        assertFalse(has("AudioCache.broadcast.DOWNLOADED", null));
    }

    @Test
    public void cancellingARunningDownloadEndsItCancelled() throws Exception {
        String url = url("/slow.mp3");
        AudioCacheService service = cacheService("index4.dat");
        startCache("DOWNLOAD", "FROM_URI", url);
        // The first PROGRESS means the first 2 MiB chunk arrived while the server holds back the
        // rest.
        await(() -> has("FileDownloader.broadcast.PROGRESS", url));
        assertEquals(CacheItem.Status.DOWNLOADING, service.getItem(url).status);
        // Cancelled while the rest of the body is still held.
        service.cancelDownload(url);
        await(() -> service.getItem(url).status == CacheItem.Status.CANCELLED);
        // Releasing the server lets the worker's blocked read return, so it can notice the cancel.
        slowRelease.countDown();
        // The worker stops after its next chunk and reports CANCELLED once more.
        await(() -> received.stream().filter(i -> i.getAction().endsWith("FileDownloader.broadcast.CANCELLED")).count() == 2);
        // The file keeps what was written before the stop: two chunks of 2 MiB, 4194304 bytes, of
        // the three announced.
        assertEquals(CHUNK * 2, new File(service.getItemPath(url)).length());
        assertEquals(CacheItem.Status.CANCELLED, service.getItem(url).status);
        assertFalse(service.isStored(url));
        assertFalse(has("FileDownloader.broadcast.DOWNLOADED", null));
    }

    @Test
    public void fileDownloaderAloneWritesTheFileOrReportsMissingParametersOrACancel() throws Exception {
        String url = url("/a.mp3");
        File to = new File(app.getCacheDir(), "alone.mp3");
        // Started directly through the app; await's runStartedServices delivers it to a new
        // FileDownloader.
        app.startService(new Intent(app, FileDownloader.class)
                .putExtra(P + "extra.FROM_URI", url)
                .putExtra(P + "extra.TO_PATH", to.getAbsolutePath()));
        await(() -> has("FileDownloader.broadcast.DOWNLOADED", url));
        assertArrayEquals(AUDIO, Files.readAllBytes(to.toPath()));
        assertTrue(has("FileDownloader.broadcast.DOWNLOADING", url));
        // The last PROGRESS reports 3000 of 3000 bytes.
        assertEquals(AUDIO.length, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(AUDIO.length, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.TOTAL_BYTES", 0));

        // Without TO_PATH, the downloader answers ERROR with the invalid-parameters message.
        app.startService(new Intent(app, FileDownloader.class).putExtra(P + "extra.FROM_URI", url));
        await(() -> has("FileDownloader.broadcast.ERROR", url));
        assertEquals(app.getString(R.string.error_invalid_parameters), last("FileDownloader.broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // A cancel of whatever runs may come with no extras at all.
        app.startService(new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class));
        // A null key, since any CANCELLED counts when the cancel names no URL.
        await(() -> has("FileDownloader.broadcast.CANCELLED", null));
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The running cache service, after a screen has made fileName its index (switchFile) unless
     * fileName is null.
     */
    private AudioCacheService cacheService(String fileName) throws Exception {
        // START only brings the service up; runStartedServices creates it, so its controller can
        // be looked up.
        app.startService(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class));
        runStartedServices();
        // Taken from running, so the test holds the same instance that receives later starts.
        AudioCacheService service = (AudioCacheService) running.get(AudioCacheService.class.getName()).get();
        if (fileName != null) {
            service.switchFile(fileName);
        }
        return service;
    }

    private void startCache(String action, String extra, String value) throws Exception {
        // A null value still puts the extra, as a null string.
        app.startService(new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class)
                .putExtra(P + "extra." + extra, value));
        runStartedServices();
    }

    /**
     * Hands every started intent to the running instance of its service (creating it first), and
     * destroys a service that stopped itself after its last start, as the framework does.
     */
    private void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            // Starts are grouped by class name, so the cache service and FileDownloader each keep
            // one controller.
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = running.get(name);
            if (controller == null) {
                // Created on the first start and reused for later ones.
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
                running.put(name, controller);
            }
            // One counter for all services; each service's latest id is kept for the stop check
            // below.
            lastStartId.put(name, ++startId);
            controller.withIntent(intent).startCommand(0, startId);
        }
        for (Iterator<Map.Entry<String, ServiceController<? extends Service>>> it = running.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, ServiceController<? extends Service>> entry = it.next();
            ShadowService shadow = shadowOf(entry.getValue().get());
            // A stop id of 0 counts as an unconditional stop; otherwise the stop applies only when
            // it names the latest start, e.g. stop id 3 after start 4 leaves the service running.
            if (shadow.isStoppedBySelf() && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(entry.getKey()))) {
                // Removed through the iterator, so the map can change during the walk.
                it.remove();
                entry.getValue().destroy();
            }
        }
    }

    /**
     * Runs started services and the main looper until done holds, for at most ten seconds.
     */
    private void await(BooleanSupplier done) throws Exception {
        // Up to 1000 rounds of at least 10 ms each, about ten seconds in all.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            // Each round delivers new starts and runs posted work and broadcasts on the main
            // looper, then sleeps so the server and worker threads can progress.
            runStartedServices();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // The failure message lists each received action without the package prefix, with its
        // extras.
        List<String> actions = new ArrayList<>();
        for (Intent intent : received) {
            actions.add(intent.getAction().replace(P, "") + " " + intent.getExtras());
        }
        // Checked once more, so a timeout fails with that list.
        assertTrue(String.valueOf(actions), done.getAsBoolean());
    }

    /**
     * Whether a broadcast of this action arrived, for key when key is not null (FROM_URI, FILE or
     * FILENAME).
     */
    private boolean has(String action, String key) {
        for (Intent intent : received) {
            // Matches the action exactly, with the package prefix added.
            if (intent.getAction().equals(P + action) && (key == null
                    || key.equals(intent.getStringExtra(P + "extra.FROM_URI"))
                    || key.equals(intent.getStringExtra(P + "extra.FILE"))
                    || key.equals(intent.getStringExtra(P + "extra.FILENAME")))) {
                return true;
            }
        }
        return false;
    }

    private Intent last(String action) {
        // The latest matching broadcast wins; null when none arrived.
        Intent last = null;
        for (Intent intent : received) {
            if (intent.getAction().equals(P + action)) {
                last = intent;
            }
        }
        return last;
    }
}
