/*
 * Client of Spark job configurations under spark/configurations: it reads one by id, creates one
 * from JSON and returns the stored form, or deletes one by id.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.spark.SparkJobConfig;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Client of the Spark service's job configurations.
 */
@Path("spark")
public interface SparkClientResource {

    @GET
    @Path("configurations/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    SparkJobConfig getConfiguration(@PathParam("id") String id);

    @POST
    @Path("configurations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    SparkJobConfig createConfiguration(SparkJobConfig config);

    /**
     * Unlike the query pipeline delete, this sends no If-Match header, so the delete is
     * unconditional on the client's side.
     */
    @DELETE
    @Path("configurations/{id}")
    void deleteConfiguration(@PathParam("id") String id);
}
