/*
 * Stand-in for the licence (registration) server that RegistrationClient asks
 * (App.REGISTRATION_SERVICE_URLS): a small HTTP server on 127.0.0.1, on a free port, that refuses
 * every request with the status "not_found" (no licence for this login). It never grants one.
 */
package com.zenratra.pos_android.registration;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class LicenceServerStandIn implements AutoCloseable {
    private final HttpServer server;

    public LicenceServerStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{\"status\":\"not_found\"}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The service URL to put in App.REGISTRATION_SERVICE_URLS. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/service/license_get_v2.php";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
