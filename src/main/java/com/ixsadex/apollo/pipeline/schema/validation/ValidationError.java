package com.ixsadex.apollo.pipeline.schema.validation;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One refused property: its name, the refused value (null when the value is missing or not
 * reported) and why.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ValidationError {

    private final String property;
    private final Object value;
    private final String message;

    @JsonCreator
    public ValidationError(@JsonProperty("property") String property,
                           @JsonProperty("value") Object value,
                           @JsonProperty("message") String message) {
        this.property = property;
        this.value = value;
        this.message = message;
    }

    public String getProperty() {
        return property;
    }

    public Object getValue() {
        return value;
    }

    public String getMessage() {
        return message;
    }
}
