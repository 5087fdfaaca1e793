/*
 * Prepares the Robolectric environment the audio screens expect and tears it down after each test.
 * The constructor creates one AudioService and makes bindService hand out its binder, withClips
 * registers the playback length of every bundled WAV clip, and launch or start opens a screen and
 * then pumps. pump drains every looper and delivers started-service intents one per round,
 * building services on demand and keeping them in services, while serveStubs runs a local HTTP
 * server and replaces Audio187034's manager with a subclass that points at it. serveStubs must
 * come before launching a screen that needs the server, and stop must end every test.
 */
package com.mivorio.dev663676.app661982;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Stands in for the device around a screen under Robolectric: the decoder's media info for the
 * bundled clips, a running AudioService to bind to, and the delivery of started services' intents
 * as the framework does it.
 */
final class ScreenHost {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by class name, the key pump reads from each started intent, so a controller put here
     * in advance receives that class's intents even when it is built from a subclass.
     */
    final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * The single service every screen binds to, so tests read playback state from it directly.
     */
    final AudioService audio;
    private final List<ActivityController<?>> screens = new ArrayList<>();
    /** The stand-in podcast and stream server, while this host runs one. */
    HttpServer server;
    /**
     * Raised before each delivered start command, so the ids run 1, 2, 3 across the host's
     * lifetime.
     */
    private int startId;

    ScreenHost() {
        // An asset clip is told apart by its place in the apk, as a file descriptor's path would
        DataSource.setFileDescriptorTransform((fd, offset) -> "apk@" + offset);
        // Only created and registered under its class name, so pump gives start intents for
        // AudioService to this instance instead of building a second one.
        ServiceController<AudioService> controller = Robolectric.buildService(AudioService.class).create();
        services.put(AudioService.class.getName(), controller);
        audio = controller.get();
        // Any bindService to AudioService's component now receives this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.onBind(new Intent()));
    }

    /**
     * Registers what a decoder reads from each bundled clip of the folder: its length (8-bit PCM WAV).
     */
    ScreenHost withClips(String folder) throws IOException {
        // Every file in the folder is read as a WAV with a 44-byte header; readFully throws
        // EOFException for a shorter file.
        for (String name : app.getAssets().list(folder)) {
            AssetFileDescriptor afd = app.getAssets().openFd(folder + "/" + name);
            DataInputStream in = new DataInputStream(afd.createInputStream());
            byte[] header = new byte[44];
            in.readFully(header);
            in.close();
            // The byte rate is the little-endian field at offset 28; only its low three bytes are
            // read. An 8-bit mono clip at 8000 Hz gives 0x40, 0x1F, 0x00, that is 8000 bytes per
            // second.
            int byteRate = (header[28] & 0xff) | (header[29] & 0xff) << 8 | (header[30] & 0xff) << 16;
            // Length in ms is (file length - 44) * 1000 / byteRate; an 8044-byte file at 8000
            // bytes per second gives 1000 ms, which the screens show as "0:01".
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()),
                    new ShadowMediaPlayer.MediaInfo((int) ((afd.getLength() - 44) * 1000 / byteRate), 0));
        }
        return this;
    }

    /** Starts the screen with its clips registered, and runs what its start set going. */
    <T extends Activity> T start(Class<T> screen) throws IOException {
        return launch(screen).get();
    }

    /** As {@link #start}, giving the screen's controller; {@link #stop} ends it. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen) throws IOException {
        // Clips come from the asset folder named after the screen's simple name and must be
        // registered before setup, when the screen may already prepare a player.
        withClips(screen.getSimpleName());
        ActivityController<T> controller = Robolectric.buildActivity(screen).setup();
        // Recorded so stop can end the screen.
        screens.add(controller);
        // Pumped so the binding and the services started during setup have run before the caller
        // asserts.
        pump();
        return controller;
    }

    /**
     * Serves stubs/server (the README's podcast and stream server) on a free port, and runs
     * Audio187034's manager as {@link LocalAudio187034Manager} so that it finds the server there.
     */
    void serveStubs() throws IOException {
        // The server starts and sets the port before the manager is registered, and both must
        // happen before the screen that starts the manager launches.
        server = stubServer();
        // Registered under the base class's name, so pump delivers intents aimed at
        // Audio187034_PlaylistManager to this subclass instance.
        services.put(Audio187034_PlaylistManager.class.getName(),
                Robolectric.buildService(LocalAudio187034Manager.class).create());
    }

    static HttpServer stubServer() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The request path is resolved as a file under stubs/server in the working directory,
            // so /feed.xml serves stubs/server/feed.xml.
            byte[] body = Files.readAllBytes(Paths.get("stubs/server", exchange.getRequestURI().getPath()));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // The port is static, so the most recently started server is the one every
        // LocalAudio187034Manager rewrites to.
        LocalAudio187034Manager.port = server.getAddress().getPort();
        return server;
    }

    /**
     * Audio187034's manager, unchanged but for the server its arrays name (127.0.0.1:8000, where
     * the README serves stubs/server): it reads them at the test server's port instead.
     */
    public static class LocalAudio187034Manager extends Audio187034_PlaylistManager {
        static int port;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // The replacement shares the base resources' assets, metrics and configuration; only
            // getStringArray differs.
            return new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] values = super.getStringArray(id);
                    for (int i = 0; i < values.length; i++) {
                        values[i] = values[i].replace("127.0.0.1:8000", "127.0.0.1:" + port);
                    }
                    return values;
                }
            };
        }
    }

    /**
     * Runs what is due on the main thread and the services' worker threads, handing each started
     * service its intent, until nothing is left.
     */
    void pump() {
        // Each round idles all loopers and then delivers at most one started-service intent; after
        // 100 rounds it returns even if work remains.
        for (int round = 0; round < 100; round++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                shadowOf(looper).idle();
            }
            // A worker may have posted to the main thread while it was being idled
            boolean busy = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                busy |= !shadowOf(looper).isIdle();
            }
            // Intents arrive in the order they were started, so a service started while handling
            // one is delivered in a later round.
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                // Looping again when a looper is still busy with no intent waiting means the
                // method returns only once there is no intent and every looper is idle.
                if (busy) {
                    continue;
                }
                return;
            }
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            // The first intent for an unknown service builds it with that intent and calls
            // onCreate; later intents reuse the stored controller.
            if (controller == null) {
                try {
                    controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                } catch (ClassNotFoundException e) {
                    throw new AssertionError(e);
                }
                services.put(name, controller);
            }
            // Each start gets flags 0 and a new startId, as the framework would give.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * Destroys the screens and services it started, so their receivers do not outlive the test
     * (LocalBroadcastManager does), and stops its server.
     */
    void stop() {
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        // This also destroys the shared AudioService and any manager serveStubs registered.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        // Null when no server was started or when a test has already stopped it and cleared the
        // field.
        if (server != null) {
            server.stop(0);
        }
    }

    /**
     * Pumps until the condition holds, letting background threads (tasks, downloads) finish.
     */
    void pumpUntil(BooleanSupplier condition) {
        // A ten-second wall-clock deadline, after which the test fails with "timed out".
        long end = System.currentTimeMillis() + 10000;
        // Pumping first lets a condition satisfied by pending looper work pass without sleeping.
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // Sleeping gives plain background threads time to finish, and the following pump
                // delivers what they posted to loopers.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }
}
