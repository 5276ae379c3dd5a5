/*
 * Since getEntity and createEntity return the type variable T, FusionTarget sends them through
 * invokeDirectly and resolves T against the sub-interface, as with AppClientResource, where T
 * becomes FusionApp. deleteEntity returns void and goes through Jersey's WebResourceFactory proxy.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.IfMatchHeader;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * The CRUD calls shared by the clients of stored objects. Sub-interfaces give the class-level path.
 */
public interface CrudClientResource<T> {

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    T getEntity(@PathParam("id") String id) throws RESTError;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    T createEntity(T entity) throws RESTError;

    /**
     * A null ifMatch sends no If-Match header.
     */
    @DELETE
    @Path("{id}")
    void deleteEntity(@PathParam("id") String id, @HeaderParam("If-Match") IfMatchHeader ifMatch) throws RESTError;
}
