/*
 * Answers every HTTP request on a loopback port with one fixed status and body, keeping each
 * exchange and request body in thread-safe lists for tests to inspect. Use it in
 * try-with-resources so that close stops it.
 */
package dev.belvinor.calltranslator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** An HTTP server on this machine that answers every request with one status and body. */
class LocalServer implements AutoCloseable {

    final List<HttpExchange> requests = new CopyOnWriteArrayList<>();
    final List<byte[]> bodies = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    LocalServer(int status, byte[] body) throws IOException {
        // Port 0 lets the system choose a free port, which url reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            bodies.add(exchange.getRequestBody().readAllBytes());
            requests.add(exchange);
            // A length of -1 tells HttpServer that no body follows, and it is used when the body
            // is empty.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
