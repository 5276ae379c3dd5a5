// Stands in for Apache Solr (HTTP API of a Solr node), which can't be had here: per core it keeps the JSON documents posted to /update and answers /select and /admin/luke from them.
package com.ixsadex.apollo.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves {@code /solr/<core>/update} (JSON: an array of documents, or add/delete commands; delete
 * by id or by query), {@code /solr/<core>/select} (GET, or POST of a form; q is {@code *:*} or
 * {@code field:value}, with start and rows; JSON replies) and {@code /solr/<core>/admin/luke}
 * (document count). Cores are created on first use. Usage: {@code SolrStandIn [port]}, default 8983.
 */
public class SolrStandIn {
    private static final Logger LOG = LoggerFactory.getLogger(SolrStandIn.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Map<String, Map<String, Map<String, Object>>> cores = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8983);
        LOG.info("Solr stand-in up at http://localhost:{}/solr", server.getAddress().getPort());
    }

    /**
     * Starts a stand-in on port (0 for a free one); the caller stops the returned server.
     */
    public static HttpServer start(int port) throws IOException {
        SolrStandIn solr = new SolrStandIn();
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/solr/", solr::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        long started = System.nanoTime();
        String[] parts = exchange.getRequestURI().getPath().substring("/solr/".length()).split("/", 2);
        String handler = parts.length > 1 ? parts[1] : "";
        Map<String, List<String>> params = parseForm(exchange.getRequestURI().getRawQuery());
        byte[] body = exchange.getRequestBody().readAllBytes();
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType != null && contentType.startsWith("application/x-www-form-urlencoded")) {
            parseForm(new String(body, StandardCharsets.UTF_8)).forEach((k, v) -> params.computeIfAbsent(k, x -> new ArrayList<>()).addAll(v));
        }
        // Here an unknown core name is created on the spot. Solr instead answers a request for a
        // core it does not have with 404.
        Map<String, Map<String, Object>> docs = cores.computeIfAbsent(parts[0], c -> new LinkedHashMap<>());
        Map<String, Object> reply = new LinkedHashMap<>();
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("status", 0);
        header.put("QTime", 0);
        reply.put("responseHeader", header);
        int status = 200;
        String error = "no handler " + handler;
        try {
            synchronized (docs) {
                if (handler.startsWith("update")) {
                    update(docs, MAPPER.readTree(body.length == 0 ? "{}".getBytes() : body));
                } else if (handler.equals("select")) {
                    Map<String, Object> echoed = new LinkedHashMap<>();
                    params.forEach((k, v) -> echoed.put(k, v.size() == 1 ? v.get(0) : v));
                    header.put("params", echoed);
                    // Like an alias over time partitions, a select also reads the cores named <core>_<partition>.
                    Map<String, Map<String, Object>> visible = new LinkedHashMap<>(docs);
                    cores.forEach((name, partition) -> {
                        if (name.startsWith(parts[0] + "_")) {
                            visible.putAll(partition);
                        }
                    });
                    reply.put("response", select(visible, first(params, "q", "*:*"),
                            Integer.parseInt(first(params, "start", "0")), Integer.parseInt(first(params, "rows", "10"))));
                } else if (handler.equals("admin/luke")) {
                    reply.put("index", Map.of("numDocs", docs.size()));
                } else {
                    status = 404;
                }
            }
        } catch (IllegalArgumentException | IOException e) {
            status = 400;
            error = e.getMessage();
        }
        if (status != 200) {
            header.put("status", status);
            reply.put("error", Map.of("msg", String.valueOf(error), "code", status));
        }
        header.put("QTime", (int) ((System.nanoTime() - started) / 1_000_000));
        byte[] out = MAPPER.writeValueAsBytes(reply);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private static void update(Map<String, Map<String, Object>> docs, JsonNode body) {
        if (body.isArray()) {
            for (JsonNode doc : body) {
                add(docs, doc);
            }
            return;
        }
        body.fields().forEachRemaining(command -> {
            JsonNode value = command.getValue();
            switch (command.getKey()) {
                case "add":
                    for (JsonNode add : value.isArray() ? value : List.of(value)) {
                        add(docs, add.get("doc"));
                    }
                    break;
                case "delete":
                    for (JsonNode delete : value.isArray() ? value : List.of(value)) {
                        if (delete.isTextual()) {
                            docs.remove(delete.asText());
                        } else if (delete.has("id")) {
                            docs.remove(delete.get("id").asText());
                        } else if (delete.has("query")) {
                            docs.values().removeIf(matcher(delete.get("query").asText())::test);
                        }
                    }
                    break;
                // Added documents are visible to select at once, and commit and optimize do
                // nothing. In Solr, added documents become searchable only after a commit.
                case "commit":
                case "optimize":
                    break;
                default:
                    throw new IllegalArgumentException("unknown command " + command.getKey());
            }
        });
    }

    private static void add(Map<String, Map<String, Object>> docs, JsonNode doc) {
        if (doc == null || !doc.isObject() || !doc.has("id")) {
            throw new IllegalArgumentException("Document is missing mandatory uniqueKey field: id");
        }
        docs.put(doc.get("id").asText(), MAPPER.convertValue(doc, Map.class));
    }

    private static Map<String, Object> select(Map<String, Map<String, Object>> docs, String q, int start, int rows) {
        List<Map<String, Object>> hits = new ArrayList<>();
        docs.values().stream().filter(matcher(q)).forEach(hits::add);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("numFound", hits.size());
        response.put("start", start);
        response.put("docs", hits.subList(Math.min(start, hits.size()), (int) Math.min((long) start + rows, hits.size())));
        return response;
    }

    /**
     * {@code *:*} matches all; {@code field:value} matches a field equal to value (any value of a
     * multi-valued field; quotes around value are dropped); {@code field:*} matches a field that is
     * present.
     */
    private static Predicate<Map<String, Object>> matcher(String q) {
        if (q.trim().equals("*:*")) {
            return doc -> true;
        }
        int colon = q.indexOf(':');
        if (colon <= 0) {
            throw new IllegalArgumentException("unsupported query " + q);
        }
        String field = q.substring(0, colon).trim();
        String value = q.substring(colon + 1).trim().replaceAll("^\"(.*)\"$", "$1");
        return doc -> {
            Object v = doc.get(field);
            if (v == null) {
                return false;
            }
            Collection<?> values = v instanceof Collection ? (Collection<?>) v : List.of(v);
            return value.equals("*") || values.stream().anyMatch(x -> value.equals(String.valueOf(x)));
        };
    }

    private static Map<String, List<String>> parseForm(String form) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }

    private static String first(Map<String, List<String>> params, String name, String fallback) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? fallback : values.get(0);
    }
}
