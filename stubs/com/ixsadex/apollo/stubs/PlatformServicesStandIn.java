// Stands in for the platform's services this program does not host (collections, pipelines, profiles, connectors, spark, jobs, tasks, groups, experiments, custom rule types, app kit, blobs) as the typed clients in com.ixsadex.apollo.client.resources call them.
package com.ixsadex.apollo.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps JSON objects in memory by path. POST to a path creates its child named by the body's "id"
 * (409 when present), GET and HEAD read (404 when absent), PUT creates or replaces, DELETE removes
 * (404 when absent). Errors are RESTError JSON. Port: first argument or system property
 * platform.port (default 8764).
 */
public class PlatformServicesStandIn {

    private static final Logger LOG = LoggerFactory.getLogger(PlatformServicesStandIn.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;

    private PlatformServicesStandIn(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("platform.port", 8764);
        PlatformServicesStandIn standIn = start(port);
        LOG.info("Platform services stand-in up at http://localhost:{}/", standIn.getPort());
    }

    /**
     * Starts serving on port (0 for a free one).
     */
    public static PlatformServicesStandIn start(int port) throws IOException {
        PlatformServicesStandIn standIn = new PlatformServicesStandIn(port);
        standIn.server.start();
        return standIn;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        String method = exchange.getRequestMethod();
        LOG.info("{} {}", method, exchange.getRequestURI());
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            switch (method) {
                case "POST": {
                    String id = MAPPER.readTree(body).path("id").asText();
                    if (id.isEmpty()) {
                        error(exchange, 400, "The body must be a JSON object with an \"id\"");
                    } else if (objects.putIfAbsent(path + "/" + id, body) != null) {
                        error(exchange, 409, path + "/" + id + " already exists");
                    } else {
                        send(exchange, 201, body);
                    }
                    break;
                }
                case "GET":
                case "HEAD": {
                    byte[] found = objects.get(path);
                    if (found == null) {
                        error(exchange, 404, path + " not found");
                    } else {
                        send(exchange, 200, found);
                    }
                    break;
                }
                case "PUT":
                    MAPPER.readTree(body);
                    objects.put(path, body);
                    send(exchange, 200, body);
                    break;
                case "DELETE":
                    if (objects.remove(path) == null) {
                        error(exchange, 404, path + " not found");
                    } else {
                        send(exchange, 204, null);
                    }
                    break;
                default:
                    error(exchange, 405, method + " not supported");
            }
        } catch (JsonProcessingException e) {
            error(exchange, 400, "Invalid JSON: " + e.getOriginalMessage());
        }
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        Map<String, Object> error = new LinkedHashMap<>();
        error.put("type", "RESTError");
        error.put("status", status);
        error.put("errorType", "General");
        error.put("message", message);
        send(exchange, status, MAPPER.writeValueAsBytes(error));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        boolean noBody = body == null || exchange.getRequestMethod().equals("HEAD");
        if (body != null) {
            exchange.getResponseHeaders().add("Content-Type", "application/json");
        }
        exchange.sendResponseHeaders(status, noBody ? -1 : body.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
