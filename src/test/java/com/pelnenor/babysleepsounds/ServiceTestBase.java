/*
 * Base for Robolectric tests of AudioCacheService: before each test the service is created and
 * started, a receiver records its local broadcasts, and a loopback HTTP server replies according
 * to the requested path. Tests drive the service with start, run the intent services it queued
 * with runStartedServices, and inspect the outcome through received, autoplaySent and
 * inForeground. Steps that post to the main looper must be followed by idle, since broadcasts and
 * task results are delivered only then. Teardown stops the server, destroys the service and
 * unregisters the receiver.
 */
package com.pelnenor.babysleepsounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/*
Starts AudioCacheService as Android would and plays Android's part for the services it starts:
each recorded start is run through Robolectric's controllers, and the main looper is idled. A
local HTTP server on the loopback address serves the sounds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServiceTestBase {
    /**
     * Both are prefixes that get a name appended, e.g. BROADCAST + "DELETED".
     */
    static final String EXTRA = "com.pelnenor.babysleepsounds.extra.";
    static final String BROADCAST = "com.pelnenor.babysleepsounds.AudioCache.broadcast.";

    final Application app = RuntimeEnvironment.getApplication();
    ServiceController<AudioCacheService> controller;
    AudioCacheService service;
    HttpServer server;

    /**
     * Filled by recorder in delivery order, holding only the actions registered in startService;
     * JUnit builds a new instance per test, so it starts empty each time.
     */
    final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void startService() throws IOException {
        // Deletes run at once; their results still arrive through the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // ConnectivityChecker keeps its state across tests: a broadcast sets it from the network.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction(BROADCAST + name);
        }
        // Broadcasts carrying CATEGORY_DEFAULT match only because the filter lists it; broadcasts
        // with no category match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

        // START is handled before the server exists, so it cannot depend on a port; the service
        // object is read back after the first start command.
        controller = Robolectric.buildService(AudioCacheService.class).create();
        start(action("START"));
        service = controller.get();

        // Port 0 makes the system pick a free port, which url reads back from the server's
        // address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The body is "sound " plus the path; a path containing "page" is sent as HTML, and
            // one containing "missing" gets 404, with the body still written.
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("sound " + path).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    path.contains("page") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Delivers whatever START and the connectivity broadcast posted before the test body runs.
        idle();
    }

    @After
    public void stopService() {
        server.stop(0);
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    static Intent action(String name) {
        return new Intent("com.pelnenor.babysleepsounds.AudioCache.action." + name);
    }

    Intent download(String url) {
        return action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url);
    }

    /* Downloads the server's path to the end; returns the local path. */
    String downloaded(String path) {
        // Only queues the download; runStartedServices performs it, and only then can getPath
        // resolve the URL.
        start(download(url(path)));
        runStartedServices();
        return service.getPath(url(path));
    }

    void start(Intent intent) {
        // Every call passes flags 0 and start id 1.
        controller.withIntent(intent).startCommand(0, 1);
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /* Runs every service started so far, and those they start, in order; returns their names. */
    List<String> runStartedServices() {
        List<String> started = new ArrayList<>();
        Intent next;
        // Each started service is removed from the queue when read, and services it starts while
        // handling are appended, so the loop also runs them. Each gets a full create, handleIntent
        // and destroy.
        while ((next = shadowOf(app).getNextStartedService()) != null) {
            try {
                Class<? extends IntentService> type =
                        Class.forName(next.getComponent().getClassName()).asSubclass(IntentService.class);
                started.add(type.getSimpleName());
                Robolectric.buildIntentService(type, next).create().handleIntent().destroy();
            } catch (ClassNotFoundException e) {
                // An unknown component class fails the test rather than being skipped.
                throw new AssertionError(e);
            }
            // Idling after each service delivers its broadcasts before the next one runs.
            idle();
        }
        return started;
    }

    PendingIntent autoplayIntent() {
        // With request code 0 and a fixed action, every call describes the same PendingIntent,
        // which autoplaySent then looks for among the app's broadcasts.
        return PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    }

    boolean autoplaySent() {
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if ("test.AUTOPLAY".equals(intent.getAction()))
                return true;
        }
        return false;
    }

    boolean inForeground() {
        // True only while a foreground notification has been posted and foreground has not since
        // been stopped.
        return shadowOf(service).getLastForegroundNotification() != null && !shadowOf(service).isForegroundStopped();
    }

    List<Intent> received(String name) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Matches the full action, so "DOWNLOAD" would not match "DOWNLOADED".
            if ((BROADCAST + name).equals(intent.getAction()))
                found.add(intent);
        }
        return found;
    }
}
