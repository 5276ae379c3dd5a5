package com.ixsadex.apollo.resources.validators;

import com.ixsadex.apollo.pipeline.schema.validation.ValidationResult;

/**
 * Checks an entity before DefaultCrudResource creates or updates it.
 */
public interface AbstractCrudEntityValidator<T> {
    ValidationResult validate(T entity);
}
