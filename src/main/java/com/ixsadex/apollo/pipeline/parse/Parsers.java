/*
 * Looks up a parser configuration by id in the injected store and wraps it, with the injected
 * factory, in a new ParsingComponent. Each call therefore builds its stages from the configuration
 * stored at that moment.
 */
package com.ixsadex.apollo.pipeline.parse;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.io.IOException;

import javax.inject.Inject;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Builds the parsing component of a stored parser configuration.
 */
public class Parsers {

    private final ItemReadWriteStore<ParserConfig> parserStore;
    private final ParserFactory parserFactory;

    @Inject
    public Parsers(ItemReadWriteStore<ParserConfig> parserStore, ParserFactory parserFactory) {
        this.parserStore = parserStore;
        this.parserFactory = parserFactory;
    }

    /**
     * A component built from the parser's current configuration. An unknown id throws a
     * NotFoundException whose response is a 404 RESTError body.
     */
    public ParsingComponent getParsingComponent(String parserId) throws IOException {
        // A missing id becomes a JAX-RS NotFoundException carrying a ready 404 JSON response whose
        // entity is the RESTError, so the REST layer can return that response as it is.
        ParserConfig config = parserStore.get(parserId).orElseThrow(() -> {
            RESTError error = new RESTError(Response.Status.NOT_FOUND, Errors.General, "No parser with id " + parserId);
            return new NotFoundException(error.getMessage(),
                    Response.status(Response.Status.NOT_FOUND).type(MediaType.APPLICATION_JSON_TYPE).entity(error).build());
        });
        // A fresh component is built on every call; nothing is cached between calls.
        return new ParsingComponent(config, parserFactory);
    }
}
