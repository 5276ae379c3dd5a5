package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

/**
 * A 400 for an entity that failed validation. Its message joins the errors' messages; the errors
 * themselves are in "errors".
 */
public class RESTValidationError extends RESTError {

    private final List<ValidationError> errors;

    @JsonCreator
    public RESTValidationError(@JsonProperty("errors") List<ValidationError> errors) {
        super(Response.Status.BAD_REQUEST, Errors.General,
                errors.stream().map(ValidationError::getMessage).collect(Collectors.joining("; ")));
        this.errors = errors;
    }

    @JsonProperty("errors")
    public List<ValidationError> getErrors() {
        return errors;
    }
}
