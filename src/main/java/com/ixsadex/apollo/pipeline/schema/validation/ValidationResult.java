package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.List;

/**
 * The outcome of validating one entity; valid when there are no errors.
 */
public class ValidationResult {

    private final Object entity;
    private final List<ValidationError> errors;

    public ValidationResult(Object entity, List<ValidationError> errors) {
        this.entity = entity;
        this.errors = errors;
    }

    public Object getEntity() {
        return entity;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }
}
