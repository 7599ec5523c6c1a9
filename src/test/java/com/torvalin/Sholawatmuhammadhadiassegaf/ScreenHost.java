package com.torvalin.Sholawatmuhammadhadiassegaf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * The host's part when the screen runs under Robolectric: the media host of the track list
 * (media.example.com:8765, which the test JVM's hosts file points at this machine), what each
 * media source plays, the bound services, and the services that the app starts.
 */
final class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    final HttpServer server;
    /**
     * Read on the server's thread, hence volatile. While null, answers go out in one piece.
     */
    volatile CountDownLatch gate;
    /**
     * Also read on the server's thread. A 404 makes downloads fail.
     */
    volatile int status = 200;
    private int startId;
    /**
     * These are the binding intents; pump skips them when they show up as started.
     */
    private final Intent[] binds = {new Intent(AudioService.ACTION_START, null, app, AudioService.class),
        new Intent(app, AudioCacheService.class)};

    ScreenHost() throws Exception {
        // LocalBroadcastManager is a static singleton: drop the one an earlier run registered with.
        java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // AsyncTasks run at once on the thread that executes them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every source plays for 60000 ms, which the screen shows as "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8765), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // A .pls path gets a one-entry playlist and 7.html gets a status line, from which the
            // screen test reads 12 and 9 listeners and "Hadi - Ya Nabi". Anything else gets 4000
            // zero bytes as audio.
            byte[] body = path.endsWith(".pls")
                ? "[playlist]\nFile1=http://media.example.com:8765/relay\nTitle1=Relay\nNumberOfEntries=1\n".getBytes()
                : path.endsWith("7.html") ? "<body>12,1,40,100,9,128,Hadi - Ya Nabi</body>".getBytes() : new byte[4000];
            exchange.getResponseHeaders().set("Content-Type", path.endsWith("7.html") ? "text/html" : "audio/mpeg");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // The first half, 2000 of 4000 bytes, goes out before the gate is checked.
                out.write(body, 0, body.length / 2);
                out.flush();
                // A test may hold the second half of the answer back.
                CountDownLatch held = gate;
                if (held != null) {
                    held.await();
                }
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
            }
        });
        server.start();
        // The intents the screen binds with; Robolectric lists them among the started services.
        for (Intent bind : new Intent[] {binds[0], binds[1], new Intent(AudioService.ACTION_PLAY, null, app, AudioService.class)}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(),
                service(Class.forName(bind.getComponent().getClassName())).get().onBind(bind));
        }
    }

    ServiceController<?> service(Class<?> serviceClass) {
        return services.computeIfAbsent(serviceClass,
            c -> Robolectric.buildService(c.asSubclass(Service.class)).create());
    }

    /***
     * Run the services the app starts, and the main looper, until nothing has happened for a while.
     */
    void pump() throws Exception {
        // Stops after 15 quiet rounds of at least 20 ms each. Any started service resets the
        // count.
        for (int quiet = 0; quiet < 15; quiet++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            // The binding intents are already served, and starting them would run onStartCommand
            // for a bind.
            if (intent != null && !intent.filterEquals(binds[0]) && !intent.filterEquals(binds[1])) {
                service(Class.forName(intent.getComponent().getClassName())).withIntent(intent).startCommand(0, ++startId);
                quiet = 0;
            }
            Thread.sleep(20);
        }
    }

    void close() {
        // Releases a server thread held at the gate before the server stops.
        if (gate != null) {
            gate.countDown();
        }
        server.stop(0);
        for (ServiceController<?> controller : services.values()) {
            controller.destroy();
        }
    }
}
