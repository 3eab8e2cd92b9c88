/*
 * Resets the module to a known state before each test and serves files from a temporary folder
 * over HTTP on a fixed local port. The static block picks a free port once and keeps it, so URL
 * and the web host property stay valid after answerAll swaps servers. start then restores the file
 * server and clears the dispatcher and database singletons, so the next getInstance builds them
 * anew.
 */
package com.jalvedex;

import com.jalvedex.base.PapayaConfig;
import com.jalvedex.checkin.CheckinUtil;
import com.jalvedex.checkin.analytics.EventDispatcher;
import com.jalvedex.checkin.db.PPYCheckinEventDB;
import com.jalvedex.stubs.StandInServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

/**
 * Plays the host app for each test: a fresh context handed to Papaya and the module's singletons
 * started anew, with the stand-in server of stubs/ behind CheckinConfig.DEFAULT_WEB_HOST.
 */
public final class TestHost {

    public static final File FOLDER;
    public static final String URL;
    private static final int PORT;
    private static HttpServer server;
    // true while answerAll's server stands in the stand-in's place
    private static boolean answering;

    static {
        try {
            FOLDER = Files.createTempDirectory("standin").toFile();
            // Port 0 lets the system choose a free port, which every later restart reuses.
            server = StandInServer.start(0, FOLDER);
            PORT = server.getAddress().getPort();
            URL = "http://localhost:" + PORT + "/";
            // Set before CheckinConfig loads, because DEFAULT_WEB_HOST is read only once, at class
            // initialisation.
            System.setProperty("checkin.web_host", URL);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static void start() throws Exception {
        if (answering) {
            server.stop(0);
            server = StandInServer.start(PORT, FOLDER);
            answering = false;
        }
        EventDispatcher.getInstance().stop();
        // Clearing the static fields by reflection makes the next getInstance and getDBInstance
        // build fresh objects.
        field(EventDispatcher.class, "instance").set(null, null);
        field(PPYCheckinEventDB.class, "dbInstance").set(null, null);
        Papaya.setApplicationContext(RuntimeEnvironment.getApplication());
        CheckinUtil.setUser("");
        // Tests that turn ads off would otherwise leak that setting into the next test.
        PapayaConfig.CHECKIN_DISPLAY_AD = true;
    }

    /**
     * Puts a server that answers every request with this status and body, sent with no length
     * (chunked), in the stand-in's place.
     */
    public static void answerAll(final int status, final String body) throws IOException {
        server.stop(0);
        server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.createContext("/", exchange -> {
            // The request body is read in full before replying, so the client's upload completes.
            exchange.getRequestBody().readAllBytes();
            // A length of 0 makes HttpServer send a chunked body with no Content-Length.
            exchange.sendResponseHeaders(status, 0);
            exchange.getResponseBody().write(body.getBytes());
            exchange.close();
        });
        server.start();
        answering = true;
    }

    public static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms intervals, about 10 seconds in all, then checks once more
        // before failing.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        if (!done.getAsBoolean()) {
            throw new AssertionError("timed out");
        }
    }
}
