package com.app.truefutv;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.app.util.Constant;

import java.io.IOException;
import java.net.BindException;
import java.net.URI;
import java.util.function.BooleanSupplier;

import stub.server.BackendServer;

/**
 * Test helper: the backend stand-in on 127.0.0.1, started once per test sandbox on the port that the build names
 * in the system property {@code server.url} (the app's Constant reads that property), and a main-looper wait.
 */
public final class TestBackend {

    private static BackendServer server;

    private TestBackend() {
    }

    /**
     * Starts the stand-in if this sandbox has none yet; returns the base URL the app uses. Each test class calls this
     * first, so the ads that an earlier test's start screen switched on in the static Constant are switched off.
     */
    public static synchronized String start() {
        Constant.adNetworkType = "";
        Constant.isBanner = false;
        Constant.isInterstitial = false;
        if (server == null) {
            String url = System.getProperty("server.url");
            int port = url == null ? 0 : URI.create(url).getPort();
            try {
                server = BackendServer.start(port);
            } catch (BindException alreadyRunning) {
                // another sandbox of this test run holds the port: its stand-in answers for this one too
                return url;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            System.setProperty("server.url", server.baseUrl());
        }
        return server.baseUrl();
    }

    /** The running stand-in, for tests that read or change its state. */
    public static BackendServer server() {
        start();
        return server;
    }

    /** Runs the main looper (where loopj posts its replies) until {@code done} holds or the time is up. */
    public static boolean idleUntil(BooleanSupplier done, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return done.getAsBoolean();
    }
}
