package com.ixsadex.apollo.client.resources;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Client of the connectors service's data sources.
 */
@Path("connectors")
public interface ConnectorsClientResource {

    /**
     * The raw response; Util.responseToPojo reads the data source or the error it carries.
     */
    @GET
    @Path("datasources/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    Response getDataSource(@PathParam("id") String id);

    /**
     * force: remove it even while a job of it runs; removeOutput: delete what it indexed.
     */
    @DELETE
    @Path("datasources/{id}")
    void removeDataSource(@PathParam("id") String id,
                          @QueryParam("force") boolean force,
                          @QueryParam("remove_output") boolean removeOutput);
}
