/*
 * Declares the raw proxy calls that LocalFusionClient's targets send to one service: HEAD, GET,
 * PUT, POST and DELETE, each in two forms. One form addresses the service's root segment, the
 * other adds a path under it. Methods whose @Path holds {path:.*} are sent by
 * FusionTarget.invokeDirectly, which keeps the slashes in path. The root-segment methods go
 * through Jersey's WebResourceFactory. Because every method returns Response, FusionTarget takes
 * the status from it, and a non-2xx answer stays a value rather than an error.
 */
package com.ixsadex.apollo.client;

import java.io.InputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Forwards a request to a service's root path segment, optionally with a path below it. The
 * answer comes back as the raw Response, whatever its status.
 */
public interface GenericProxyResource {

    @HEAD
    @Path("{service}")
    Response proxyHead(@PathParam("service") String service);

    /**
     * A service "solr" with path "a/b/select" sends HEAD solr/a/b/select, with the slashes kept.
     */
    @HEAD
    @Path("{service}/{path:.*}")
    Response proxyHeadWithPath(@PathParam("service") String service, @PathParam("path") String path);

    @GET
    @Path("{service}")
    Response proxyGet(@PathParam("service") String service);

    @GET
    @Path("{service}/{path:.*}")
    Response proxyGetWithPath(@PathParam("service") String service, @PathParam("path") String path);

    @PUT
    @Path("{service}")
    Response proxyPut(@PathParam("service") String service, @HeaderParam(HttpHeaders.CONTENT_TYPE) MediaType mediaType, InputStream entity);

    @PUT
    @Path("{service}/{path:.*}")
    Response proxyPutWithPath(@PathParam("service") String service, @PathParam("path") String path,
            @HeaderParam(HttpHeaders.CONTENT_TYPE) MediaType mediaType, InputStream entity);

    @POST
    @Path("{service}")
    Response proxyPost(@PathParam("service") String service, @HeaderParam(HttpHeaders.CONTENT_TYPE) MediaType mediaType, InputStream entity);

    @POST
    @Path("{service}/{path:.*}")
    Response proxyPostWithPath(@PathParam("service") String service, @PathParam("path") String path,
            @HeaderParam(HttpHeaders.CONTENT_TYPE) MediaType mediaType, InputStream entity);

    @DELETE
    @Path("{service}")
    Response proxyDelete(@PathParam("service") String service);

    @DELETE
    @Path("{service}/{path:.*}")
    Response proxyDeleteWithPath(@PathParam("service") String service, @PathParam("path") String path);
}
