package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

@Path("templates/parsers")
public interface ParserTemplateClientResource {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    Iterable<ParserConfig> getTemplates() throws RESTError;

    /**
     * The template with its id replaced by overwriteId, or by a random UUID when that is empty.
     */
    @GET
    @Path("{templateId}")
    @Produces(MediaType.APPLICATION_JSON)
    ParserConfig getTemplate(@PathParam("templateId") String templateId, @QueryParam("id") String overwriteId) throws RESTError;
}
