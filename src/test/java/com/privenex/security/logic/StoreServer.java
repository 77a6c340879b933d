package com.privenex.security.logic;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * A store on 127.0.0.1 for the scan's lookups: 200 for the apps it knows, 404 for the others.
 */
public class StoreServer implements AutoCloseable {
    private final HttpServer mServer;
    /** Counted down by each lookup, which then waits for release while a test holds it. */
    public final CountDownLatch lookedUp = new CountDownLatch(1);
    public volatile CountDownLatch release;

    public StoreServer(String... knownApps) throws IOException {
        Set<String> known = new HashSet<>(Arrays.asList(knownApps));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/details", exchange -> {
            String id = exchange.getRequestURI().getQuery().replaceFirst("^id=", "");
            lookedUp.countDown();
            try {
                if (release != null) release.await();
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(known.contains(id) ? 200 : 404, -1);
            exchange.close();
        });
        mServer.start();
        ScanManager.GOOGLE_PLAY_DETAILS_URL = "http://127.0.0.1:" + mServer.getAddress().getPort() + "/details?id=";
    }

    @Override
    public void close() {
        mServer.stop(0);
    }
}
