package com.privenex.security.logic;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A store on 127.0.0.1 for the scan's lookups: 200 for the apps it knows, 404 for the others.
 */
public class StoreServer implements AutoCloseable {
    private final HttpServer mServer;

    public StoreServer(String... knownApps) throws IOException {
        Set<String> known = new HashSet<>(Arrays.asList(knownApps));
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/details", exchange -> {
            String id = exchange.getRequestURI().getQuery().replaceFirst("^id=", "");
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
