package com.ixsadex.apollo.solr.client;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.ixsadex.apollo.resources.AbstractProxyResource;
import com.ixsadex.apollo.rest.RequestParams;

import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

/**
 * Sends search requests to one Solr. URLs are relative to its base URI.
 */
public class SearchAPI {
    private final javax.ws.rs.client.Client client;
    private final String baseUri;

    public SearchAPI(javax.ws.rs.client.Client client, String baseUri) {
        this.client = client;
        this.baseUri = baseUri;
    }

    /**
     * GET url with params as the query string. With failOnError an error status throws.
     */
    public Response doGetRequestFullResponse(String url, MultivaluedMap<String, String> params,
            MultivaluedMap<String, String> headers, boolean failOnError) throws SolrAPIException {
        return send(request(url, params, headers, false), "GET", null, failOnError);
    }

    /**
     * POST the entity to url, with urlParams as the query string. With failOnError an error
     * status throws.
     */
    public Response doPostRequestFullResponse(String url, RequestParams urlParams,
            MultivaluedMap<String, String> headers, Entity<?> entity, boolean failOnError) throws SolrAPIException {
        return send(request(url, urlParams, headers, true), "POST", entity, failOnError);
    }

    private Invocation.Builder request(String url, MultivaluedMap<String, String> params,
            MultivaluedMap<String, String> headers, boolean hasEntity) {
        // The query string is encoded here: Jersey would read braces in values (Solr local
        // params) as URI templates.
        StringBuilder uri = new StringBuilder(baseUri).append('/').append(url);
        char sep = '?';
        if (params != null) {
            for (Map.Entry<String, List<String>> e : params.entrySet()) {
                for (String value : e.getValue()) {
                    uri.append(sep).append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
                            .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
                    sep = '&';
                }
            }
        }
        Invocation.Builder builder = client.target(URI.create(uri.toString())).request();
        if (headers != null) {
            for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                // Accept-Encoding is dropped too, since the reply body is read as text.
                if (AbstractProxyResource.HOP_BY_HOP_HEADERS.contains(e.getKey())
                        || HttpHeaders.ACCEPT_ENCODING.equalsIgnoreCase(e.getKey())
                        || (hasEntity && HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(e.getKey()))) {
                    continue;
                }
                for (String value : e.getValue()) {
                    builder.header(e.getKey(), value);
                }
            }
        }
        return builder;
    }

    private Response send(Invocation.Builder builder, String method, Entity<?> entity, boolean failOnError)
            throws SolrAPIException {
        Response response;
        try {
            response = entity == null ? builder.method(method) : builder.method(method, entity);
        } catch (ProcessingException e) {
            throw new SolrAPIException("Solr at " + baseUri + " did not answer: " + e.getMessage(), e);
        }
        if (failOnError && response.getStatus() >= 400) {
            String body = response.readEntity(String.class);
            throw new SolrAPIException("Solr answered " + response.getStatus() + ": " + body);
        }
        return response;
    }

    /**
     * A search of one Solr collection with one request handler.
     */
    public static class SearchRequest {
        private final String collection;
        private final String q;
        private final String handler;
        public final MultivaluedMap<String, String> additionalParams = new MultivaluedHashMap<>();

        public SearchRequest(String collection, String q, String handler) {
            this.collection = collection;
            this.q = q;
            this.handler = handler == null ? "select" : handler;
        }

        /**
         * The handler's path relative to the Solr base URI.
         */
        public String getUrl() {
            return collection + "/" + (handler.startsWith("/") ? handler.substring(1) : handler);
        }

        /**
         * A new map with q (when set) and the additional params, which take precedence.
         */
        public MultivaluedMap<String, String> getParams() {
            MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
            if (q != null) {
                params.putSingle("q", q);
            }
            for (Map.Entry<String, List<String>> e : additionalParams.entrySet()) {
                params.put(e.getKey(), new ArrayList<>(e.getValue()));
            }
            return params;
        }
    }

    /**
     * Fields beyond the declared ones, kept as read.
     */
    public static class OtherFields {
        private final Map<String, Object> other = new LinkedHashMap<>();

        @JsonAnyGetter
        public Map<String, Object> getOther() {
            return other;
        }

        @JsonAnySetter
        public void setOther(String name, Object value) {
            other.put(name, value);
        }
    }

    /**
     * Solr's JSON reply: its header, its result list, and every other section as read.
     */
    public static class SearchResponse extends OtherFields {
        public Map<String, Object> responseHeader;
        public Result response;

        public static class Result extends OtherFields {
            public long numFound;
            public long start;
            public List<Map<String, Object>> docs = new ArrayList<>();
        }
    }
}
