/*
 * Client of query pipeline definitions: it fetches one by id, creates one from a JSON body and
 * returns the stored definition, and deletes one by id.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.pipeline.QueryPipelineDefinition;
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
 * Client of the query pipelines service.
 */
@Path("query-pipelines")
public interface QueryPipelineClientResource {

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    QueryPipelineDefinition getPipeline(@PathParam("id") String id);

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    QueryPipelineDefinition createPipeline(QueryPipelineDefinition pipeline);

    /**
     * The If-Match header carries ifMatch, which lets the server refuse the delete when the stored
     * version no longer matches.
     */
    @DELETE
    @Path("{id}")
    void deletePipeline(@PathParam("id") String id, @HeaderParam("If-Match") IfMatchHeader ifMatch);
}
