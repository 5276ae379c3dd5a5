/*
 * Test helpers that start the application's Grizzly server on a free localhost port and send JSON
 * requests to it through one shared HTTP/1.1 client. start must run before send, call or reply,
 * because they resolve paths against the base URI it stores. stop shuts down the server that start
 * stored. Both fields are static, so only one server per JVM is tracked at a time. call encodes a
 * JSON string as UTF-8 and passes it to send, which builds and sends the request; reply then turns
 * the status and body into a Reply.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.Main;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.glassfish.grizzly.http.server.HttpServer;

/**
 * The program's server on a free port, called over HTTP/1.1: a POST that asks Grizzly for an h2c
 * upgrade waits 30 s and fails.
 */
public class TestServer {
    static final ObjectMapper MAPPER = new ObjectMapper();
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();
    private static HttpServer server;
    private static URI base;

    /**
     * Holds the HTTP status and the parsed body; json is null when the body is empty.
     */
    record Reply(int status, JsonNode json) {
    }

    public static URI start() throws Exception {
        base = URI.create("http://localhost:" + freePort() + "/");
        server = Main.startServer(base);
        return base;
    }

    static int freePort() throws IOException {
        // Binding port 0 lets the OS pick a free port; closing the socket releases it so the
        // server can bind that number.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static void stop() {
        // Must follow start, because server is null until start assigns it.
        server.shutdownNow();
    }

    /**
     * Sends body as JSON; headers are name/value pairs that replace the JSON ones, a null value is left out.
     */
    static HttpResponse<String> send(String method, String path, byte[] body, String... headers) throws Exception {
        // Both default headers are added here so that the setHeader calls below can replace them
        // by name.
        HttpRequest.Builder request = HttpRequest.newBuilder(base.resolve(path))
                .header("Accept", "application/json")
                .header("Content-Type", "application/json")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        // headers is read as name/value pairs and must have even length; for example
        // "Content-Type", null keeps the application/json default.
        for (int i = 0; i < headers.length; i += 2) {
            if (headers[i + 1] != null) {
                request.setHeader(headers[i], headers[i + 1]);
            }
        }
        return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    static Reply call(String method, String path, String json) throws Exception {
        // A null json string sends a request with no body instead of an empty one.
        return reply(send(method, path, json == null ? null : json.getBytes(StandardCharsets.UTF_8)));
    }

    static Reply reply(HttpResponse<String> response) throws Exception {
        // An empty body gives a null tree; a non-empty body that is not JSON makes readTree throw.
        return new Reply(response.statusCode(), response.body().isEmpty() ? null : MAPPER.readTree(response.body()));
    }
}
