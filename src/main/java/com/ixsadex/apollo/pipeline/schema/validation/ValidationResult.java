package com.ixsadex.apollo.pipeline.schema.validation;

import java.util.List;

/**
 * The outcome of validating one entity; valid when there are no errors.
 */
public class ValidationResult {

    private final List<ValidationError> errors;

    public ValidationResult(Object entity, List<ValidationError> errors) {
        this.errors = errors;
    }

    public List<ValidationError> getErrors() {
        return errors;
    }

    public boolean isValid() {
        return errors.isEmpty();
    }
}
