/*
 * Serves read-only parser config templates that the base class loads from
 * default-configs/parsers.json. One endpoint lists all templates; the other returns a single
 * template by key with its id replaced.
 */
package com.ixsadex.apollo.resources;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.resources.ParserTemplateClientResource;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.util.UUID;

import javax.inject.Inject;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@com.ixsadex.apollo.common.ServiceName("parser-templates")
@javax.ws.rs.Path("/templates/parsers")
public class ParserTemplateResource extends AbstractTemplateResource<ParserConfig> implements ParserTemplateClientResource {
    @Inject
    ParserTemplateResource(ConfigResourceLoaderFactory resourceLoaderFactory,
                           ServiceInstanceFactory serviceFactory,
                           ObjectMapper objectMapper) throws Exception {
        super(resourceLoaderFactory, "default-configs/parsers.json", ParserConfig.class, serviceFactory, objectMapper);
    }

    @Override
    @javax.ws.rs.GET
    @javax.ws.rs.Produces(MediaType.APPLICATION_JSON)
    public Iterable<ParserConfig> getTemplates() throws RESTError {
        return loadTemplates().values();
    }

    @Override
    @javax.ws.rs.GET
    @javax.ws.rs.Path("{templateId}")
    @javax.ws.rs.Produces(MediaType.APPLICATION_JSON)
    public ParserConfig getTemplate(@javax.ws.rs.PathParam("templateId") String templateId,
                                    @javax.ws.rs.QueryParam("id") String overwriteId) throws RESTError {
        // Templates are keyed by templateId; an unknown key gives 404.
        ParserConfig config = loadTemplates().get(templateId);
        if (config == null) {
            throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Parser template '"+templateId+"' does not exist");
        }
        // A null or empty id query parameter is replaced by a random UUID, so two such requests
        // for the same template return configs with different ids.
        if (overwriteId == null || overwriteId.isEmpty()) {
            overwriteId = UUID.randomUUID().toString();
        }
        return setId(config, overwriteId);
    }
}
