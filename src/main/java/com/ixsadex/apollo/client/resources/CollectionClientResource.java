package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.rest.IfMatchHeader;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * Client of the collections service.
 */
@Path("collections")
public interface CollectionClientResource {

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    Collection getCollection(@PathParam("id") String id);

    /**
     * defaultFeatures: also set up the collection's default features (signals, search logs).
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    Collection createCollection(Collection collection, @QueryParam("defaultFeatures") boolean defaultFeatures);

    /**
     * solr: delete the Solr collection too; purge: delete its documents; pipelines: delete the
     * collection's own index and query pipelines.
     */
    @DELETE
    @Path("{id}")
    void deleteCollection(@PathParam("id") String id,
                          @QueryParam("solr") boolean solr,
                          @QueryParam("purge") boolean purge,
                          @QueryParam("pipelines") boolean pipelines,
                          @HeaderParam("If-Match") IfMatchHeader ifMatch);
}
