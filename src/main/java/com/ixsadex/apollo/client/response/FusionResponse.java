package com.ixsadex.apollo.client.response;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;

/**
 * The outcome of a client call: its HTTP status and, when it failed, the error it carried.
 */
public class FusionResponse {

    private final Response.Status status;
    private final RESTError error;

    public FusionResponse(Response.Status status, RESTError error) {
        this.status = status;
        this.error = error;
    }

    public boolean isSuccessful() {
        return status != null && status.getFamily() == Response.Status.Family.SUCCESSFUL;
    }

    /**
     * Null for a status code that Response.Status does not name.
     */
    public Response.Status getStatus() {
        return status;
    }

    public RESTError getError() {
        return error;
    }
}
