/*
 * Maps a denied access to 403 by wrapping its message in a RESTError and passing it to
 * RESTErrorMapper, so both kinds of error share one JSON shape.
 */
package com.ixsadex.apollo.rest.security;

import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.RESTErrorMapper;
import com.ixsadex.apollo.security.AccessDeniedException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

/**
 * Answers an AccessDeniedException with 403 and a RESTError body.
 */
@Provider
public class AccessDeniedExceptionMapper implements ExceptionMapper<AccessDeniedException> {

    @Override
    public Response toResponse(AccessDeniedException exception) {
        // A new mapper is built for each call; it keeps no state of its own beyond its static
        // logger.
        return new RESTErrorMapper().toResponse(new RESTError(Response.Status.FORBIDDEN, Errors.General, exception.getMessage()));
    }
}
