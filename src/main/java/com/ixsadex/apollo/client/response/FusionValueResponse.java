package com.ixsadex.apollo.client.response;

import com.ixsadex.apollo.common.error.RESTError;

import javax.ws.rs.core.Response;

public class FusionValueResponse<T> extends FusionResponse {

    private final T value;

    public FusionValueResponse(Response.Status status, T value, RESTError error) {
        super(status, error);
        this.value = value;
    }

    public T get() {
        return value;
    }

    /**
     * Returns the value, or throws the error the failed call carried. A Response value is
     * returned as it is whatever its status, so its body reaches the caller unchanged.
     */
    public T orThrow() throws RESTError {
        if (getError() != null) {
            throw getError();
        }
        return value;
    }
}
