/*
 * A string schema node that can carry a "default" and an "enum" of allowed values. Both stay null
 * until their with-method is called.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;
import java.util.List;

public class StringType extends SchemaType {

    private String defaultValue;
    private List<String> allowedValues;

    private StringType() {
        super("string");
    }

    public static StringType create() {
        return new StringType();
    }

    public StringType withDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
        return this;
    }

    public StringType withAllowedValues(String... allowedValues) {
        // Arrays.asList wraps the given array in a fixed-size list; a later call replaces the
        // whole list.
        this.allowedValues = Arrays.asList(allowedValues);
        return this;
    }

    @JsonProperty("default")
    public String getDefaultValue() {
        return defaultValue;
    }

    @JsonProperty("enum")
    public List<String> getAllowedValues() {
        return allowedValues;
    }
}
