/*
 * Turns every RESTError that reaches JAX-RS into a response that carries the error's status and
 * the error itself serialized as JSON.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Answers a RESTError with its status and the error as a JSON body.
 */
@Provider
public class RESTErrorMapper implements ExceptionMapper<RESTError> {

    private static final Logger LOG = LoggerFactory.getLogger(RESTErrorMapper.class);

    @Override
    public Response toResponse(RESTError error) {
        // SLF4J treats the trailing throwable as the exception to log, so the stack trace is
        // written at debug level along with the status.
        LOG.debug("Answering {}", error.getStatus(), error);
        return Response.status(error.getStatus()).type(MediaType.APPLICATION_JSON_TYPE).entity(error).build();
    }
}
