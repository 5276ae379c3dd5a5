package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * A JSON schema node; serialises as JSON schema. Plain instances stand for the scalar types
 * ("boolean", "integer", "number"), or with a null type for any value.
 */
@JsonInclude(JsonInclude.Include.NON_EMPTY)
public class SchemaType {

    private final String type;

    public SchemaType(String type) {
        this.type = type;
    }

    @JsonProperty("type")
    public String getType() {
        return type;
    }
}
