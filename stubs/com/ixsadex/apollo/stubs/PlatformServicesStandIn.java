// Stands in for the platform's REST API: the services this program does not host (collections, pipelines, profiles, connectors, spark, jobs, tasks, groups, experiments, custom rule types, app kit, blobs) are served from memory as the typed clients in com.ixsadex.apollo.client.resources call them; apps, parsers and templates are forwarded to this program.
package com.ixsadex.apollo.stubs;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.resources.AbstractProxyResource;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A request whose first path segment is apps, parsers or templates goes on to this program
 * (method, path, query, headers, body), and its reply comes back as it is. Any other is served
 * from memory: the stand-in keeps JSON objects by path. POST to a path creates its child named by the body's "id"
 * (409 when present), GET and HEAD read (404 when absent), PUT creates or replaces, DELETE removes
 * (404 when absent). Errors are RESTError JSON. Port: first argument or system property
 * platform.port (default 8764); this program's URL: second argument or system property apollo.url
 * (default http://localhost:8765/).
 */
public class PlatformServicesStandIn {

    private static final Logger LOG = LoggerFactory.getLogger(PlatformServicesStandIn.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Set<String> PROGRAM_SERVICES = Set.of("apps", "parsers", "templates");
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private final HttpServer server;
    private final URI programUri;

    private PlatformServicesStandIn(int port, String programUrl) throws IOException {
        programUri = URI.create(programUrl.endsWith("/") ? programUrl : programUrl + "/");
        server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("platform.port", 8764);
        String programUrl = args.length > 1 ? args[1] : System.getProperty("apollo.url", "http://localhost:8765/");
        PlatformServicesStandIn standIn = start(port, programUrl);
        LOG.info("Platform services stand-in up at http://localhost:{}/", standIn.getPort());
    }

    /**
     * Starts serving on port (0 for a free one), forwarding to the program at programUrl.
     */
    public static PlatformServicesStandIn start(int port, String programUrl) throws IOException {
        PlatformServicesStandIn standIn = new PlatformServicesStandIn(port, programUrl);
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
        if (PROGRAM_SERVICES.contains(path.split("/")[0])) {
            forward(exchange);
            return;
        }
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
                        send(exchange, 200, body);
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

    private void forward(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        HttpRequest.Builder request = HttpRequest.newBuilder(programUri.resolve(exchange.getRequestURI().toString().substring(1)))
                .method(exchange.getRequestMethod(), body.length == 0
                        ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofByteArray(body));
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (!AbstractProxyResource.HOP_BY_HOP_HEADERS.contains(name) && !"Expect".equalsIgnoreCase(name)) {
                values.forEach(value -> request.header(name, value));
            }
        });
        HttpResponse<byte[]> reply;
        try {
            reply = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        reply.headers().map().forEach((name, values) -> {
            if (!AbstractProxyResource.HOP_BY_HOP_HEADERS.contains(name)) {
                exchange.getResponseHeaders().put(name, values);
            }
        });
        exchange.sendResponseHeaders(reply.statusCode(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body());
        }
        exchange.close();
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
