/*
 * Offers the same get, create and delete calls as CrudClientResource, but with
 * IndexPipelineDefinition as the declared type. None of these methods returns a type variable or
 * has a ':' in its path, so FusionTarget sends all three through Jersey's WebResourceFactory
 * proxy.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.pipeline.IndexPipelineDefinition;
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
 * Client of the index pipelines service.
 */
@Path("index-pipelines")
public interface IndexPipelineClientResource {

    @GET
    @Path("{id}")
    @Produces(MediaType.APPLICATION_JSON)
    IndexPipelineDefinition getPipeline(@PathParam("id") String id);

    /**
     * The pipeline parameter has no annotation, so it is the body, sent as JSON.
     */
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    IndexPipelineDefinition createPipeline(IndexPipelineDefinition pipeline);

    @DELETE
    @Path("{id}")
    void deletePipeline(@PathParam("id") String id, @HeaderParam("If-Match") IfMatchHeader ifMatch);
}
