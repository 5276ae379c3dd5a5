/*
 * Lets subclasses forward an incoming request to another service. Each verb method passes its
 * method name to one private routine. That routine builds the target URL, copies request headers,
 * sends the body with the incoming media type, and rebuilds a response from the reply's status,
 * headers and body. The header set is shared by both directions and matched case-insensitively.
 */
package com.ixsadex.apollo.resources;

import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.io.InputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Forwards a request to {@code baseUrl + path} with the request's query string, its headers less
 * hop-by-hop ones, and its body; answers with the reply's status, headers and body.
 */
public abstract class AbstractProxyResource {
    /**
     * Not forwarded in either direction: hop-by-hop headers, and those the client or the server
     * sets for the hop it makes.
     */
    public static final Set<String> HOP_BY_HOP_HEADERS = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);

    static {
        // Host and Content-Length are listed because the target URL and the rebuilt body need
        // values of their own.
        HOP_BY_HOP_HEADERS.addAll(Arrays.asList("Connection", "Keep-Alive", "Proxy-Authenticate",
                "Proxy-Authorization", "Proxy-Connection", "TE", "Trailer", "Transfer-Encoding", "Upgrade",
                "Host", "Content-Length"));
    }

    protected final ServiceInstanceFactory serviceInstanceFactory;

    protected AbstractProxyResource(ServiceInstanceFactory serviceInstanceFactory) {
        this.serviceInstanceFactory = serviceInstanceFactory;
    }

    /**
     * A GET carries no body, so the entity is not forwarded.
     */
    protected Response proxyGetRequest(Client client, URI requestUri, String baseUrl, String path,
            HttpHeaders headers, InputStream entity) {
        return proxy(HttpMethod.GET, client, requestUri, baseUrl, path, headers, null);
    }

    protected Response proxyPostRequest(Client client, URI requestUri, String baseUrl, String path,
            HttpHeaders headers, InputStream entity) {
        return proxy(HttpMethod.POST, client, requestUri, baseUrl, path, headers, entity);
    }

    protected Response proxyPutRequest(Client client, URI requestUri, String baseUrl, String path,
            HttpHeaders headers, InputStream entity) {
        return proxy(HttpMethod.PUT, client, requestUri, baseUrl, path, headers, entity);
    }

    protected Response proxyDeleteRequest(Client client, URI requestUri, String baseUrl, String path,
            HttpHeaders headers) {
        return proxy(HttpMethod.DELETE, client, requestUri, baseUrl, path, headers, null);
    }

    private Response proxy(String method, Client client, URI requestUri, String baseUrl, String path,
            HttpHeaders headers, InputStream entity) {
        String target = (baseUrl.endsWith("/") ? baseUrl : baseUrl + "/") + path;
        // The raw query is appended still encoded, so "q=a%20b" is forwarded as is, without being
        // decoded and encoded again.
        if (requestUri.getRawQuery() != null) {
            target += "?" + requestUri.getRawQuery();
        }
        Invocation.Builder request = client.target(URI.create(target)).request();
        for (Map.Entry<String, List<String>> header : headers.getRequestHeaders().entrySet()) {
            // Content-Type is skipped here because the media type is given once, through the
            // entity below.
            if (!HOP_BY_HOP_HEADERS.contains(header.getKey())
                    && !HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(header.getKey())) {
                for (String value : header.getValue()) {
                    request.header(header.getKey(), value);
                }
            }
        }
        // A request without Content-Type is sent as application/octet-stream; this only matters
        // when there is a body.
        MediaType contentType = headers.getMediaType() == null
                ? MediaType.APPLICATION_OCTET_STREAM_TYPE : headers.getMediaType();
        // With no entity the request goes without a body, as GET and DELETE always do.
        Response reply = entity == null
                ? request.method(method)
                : request.method(method, Entity.entity(entity, contentType));

        Response.ResponseBuilder answer = Response.status(reply.getStatus());
        for (Map.Entry<String, List<String>> header : reply.getStringHeaders().entrySet()) {
            // Reply headers such as Transfer-Encoding and Content-Length are dropped; the response
            // built here gets its own for the byte array body.
            if (!HOP_BY_HOP_HEADERS.contains(header.getKey())) {
                for (String value : header.getValue()) {
                    answer.header(header.getKey(), value);
                }
            }
        }
        // The body is read whole so that the reply's connection is released before returning.
        if (reply.hasEntity()) {
            answer.entity(reply.readEntity(byte[].class));
        } else {
            // With no body to read, closing the reply releases its connection.
            reply.close();
        }
        return answer.build();
    }
}
