/*
 * Starts an HttpServer on the given port in the constructor and sends every path to handle. A
 * cached thread pool runs the calls, so a SLOW reply does not hold up the others. Before a call,
 * tests fill odds and replies to choose what the application gets back. Afterwards they read
 * calls, headers and count to check what it sent.
 */
package com.miriria.f27f;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the odds provider and the other modules in tests: records every call as
 * "METHOD path?query body", and its headers by path, and answers from odds (by Marketid) or replies (by path), else OK.
 * A reply "SLOW..." comes, less that word, after 6 s; "FAIL" comes with status 500.
 */
public class StubServer {

    /**
     * Takes the market id out of a form body, up to the next & or the end.
     */
    private static final Pattern MARKET_ID = Pattern.compile("Marketid=([^&]*)");

    public final Map<String, String> odds = new ConcurrentHashMap<>();
    public final Map<String, String> replies = new ConcurrentHashMap<>();
    public final List<String> calls = new CopyOnWriteArrayList<>();
    public final Map<String, Headers> headers = new ConcurrentHashMap<>();
    private final HttpServer server;

    public StubServer(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress(port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public long count(String prefix) {
        return calls.stream().filter(c -> c.startsWith(prefix)).count();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String uri = exchange.getRequestURI().toString();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        calls.add(exchange.getRequestMethod() + " " + uri + " " + body);
        // Keeps only the latest headers for each path, because each call overwrites the entry.
        headers.put(exchange.getRequestURI().getPath(), exchange.getRequestHeaders());
        Matcher marketId = MARKET_ID.matcher(body);
        // A body with Marketid is an odds poll, answered from odds or with an empty Table when
        // none is set. Any other call is looked up by path alone, so its query string does not
        // matter.
        String reply = marketId.find() ? odds.getOrDefault(marketId.group(1), "{\"Table\":[]}")
                : replies.getOrDefault(exchange.getRequestURI().getPath(), "OK");
        if (reply.startsWith("SLOW")) {
            try {
                Thread.sleep(6000);
            } catch (InterruptedException e) {
                // On interrupt the exchange gets no reply.
                return;
            }
            reply = reply.substring(4);
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        // The length is counted in bytes, so multibyte replies are framed correctly; only the
        // exact text FAIL gets status 500.
        exchange.sendResponseHeaders(reply.equals("FAIL") ? 500 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
