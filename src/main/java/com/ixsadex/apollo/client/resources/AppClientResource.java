/*
 * Adds, under "apps", the app-scoped proxy calls to the CRUD calls inherited with T set to
 * FusionApp. getEntity and createEntity return T, so FusionTarget resolves them to FusionApp and
 * sends them through invokeDirectly. The same goes for every method here whose path ends in
 * {path:.*}. The proxy paths have two or more segments after "apps", while getEntity and
 * deleteEntity use one, {id}, so the two kinds of path do not overlap.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionApp;

import java.io.InputStream;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Response;

/**
 * Apps, and the app-scoped proxy /apps/{app}/{service}[/{path}] to the service the service
 * segment maps to.
 */
@Path("apps")
public interface AppClientResource extends CrudClientResource<FusionApp> {

    /**
     * The bare proxy methods have no ':' in their paths, so they go through Jersey's
     * WebResourceFactory proxy.
     */
    @HEAD
    @Path("{app}/{service}")
    Response doHeadProxy(@PathParam("app") String appId, @PathParam("service") String service) throws RESTError;

    /**
     * A path of "x/y" is sent as apps/{app}/{service}/x/y, with the slashes kept.
     */
    @HEAD
    @Path("{app}/{service}/{path:.*}")
    Response doHeadProxyWithPath(@PathParam("app") String appId, @PathParam("service") String service, @PathParam("path") String path) throws RESTError;

    @GET
    @Path("{app}/{service}")
    Response doGetProxy(@PathParam("app") String appId, @PathParam("service") String service) throws RESTError;

    @GET
    @Path("{app}/{service}/{path:.*}")
    Response doGetProxyWithPath(@PathParam("app") String appId, @PathParam("service") String service, @PathParam("path") String path) throws RESTError;

    @PUT
    @Path("{app}/{service}")
    Response doPutProxy(@PathParam("app") String appId, @PathParam("service") String service, InputStream entity) throws RESTError;

    @PUT
    @Path("{app}/{service}/{path:.*}")
    Response doPutProxyWithPath(@PathParam("app") String appId, @PathParam("service") String service, @PathParam("path") String path,
            InputStream entity) throws RESTError;

    @POST
    @Path("{app}/{service}")
    Response doPostProxy(@PathParam("app") String appId, @PathParam("service") String service, InputStream entity) throws RESTError;

    @POST
    @Path("{app}/{service}/{path:.*}")
    Response doPostProxyWithPath(@PathParam("app") String appId, @PathParam("service") String service, @PathParam("path") String path,
            InputStream entity) throws RESTError;

    @DELETE
    @Path("{app}/{service}")
    Response doDeleteProxy(@PathParam("app") String appId, @PathParam("service") String service) throws RESTError;

    /**
     * Returns the raw Response, so a failed delete shows as its status on the response value
     * rather than as an error.
     */
    @DELETE
    @Path("{app}/{service}/{path:.*}")
    Response doDeleteProxyWithPath(@PathParam("app") String appId, @PathParam("service") String service, @PathParam("path") String path)
            throws RESTError;
}
