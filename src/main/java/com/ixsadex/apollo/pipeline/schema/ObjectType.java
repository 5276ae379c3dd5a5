/*
 * Builds an object schema step by step through chained with- and add- methods, each of which
 * changes and returns this same instance.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An object schema: named properties, required names, whether other properties are allowed, and
 * alternative shapes (oneOf).
 */
public class ObjectType extends SchemaType {

    /**
     * Insertion order is kept, so properties serialise in the order added; adding a name again
     * replaces its schema but keeps its place.
     */
    private final Map<String, SchemaType> properties = new LinkedHashMap<>();
    private final List<String> required = new ArrayList<>();
    /**
     * Null until withAdditionalProperties is called.
     */
    private Boolean additionalProperties;
    private final List<ObjectType> oneOf = new ArrayList<>();

    private ObjectType() {
        super("object");
    }

    public static ObjectType create() {
        return new ObjectType();
    }

    public ObjectType withProperty(String name, SchemaType schema) {
        properties.put(name, schema);
        return this;
    }

    public ObjectType withRequired(String... names) {
        for (String name : names) {
            // Duplicates are skipped while the order of first appearance is kept:
            // withRequired("a", "b", "a") gives [a, b].
            if (!required.contains(name)) {
                required.add(name);
            }
        }
        return this;
    }

    public ObjectType withAdditionalProperties(boolean allowed) {
        this.additionalProperties = allowed;
        return this;
    }

    public ObjectType addOneOf(ObjectType alternative) {
        oneOf.add(alternative);
        return this;
    }

    @JsonProperty("properties")
    public Map<String, SchemaType> getProperties() {
        // Returns the live map, so changes made through it alter this schema.
        return properties;
    }

    @JsonProperty("required")
    public List<String> getRequired() {
        return required;
    }

    @JsonProperty("additionalProperties")
    public Boolean getAdditionalProperties() {
        return additionalProperties;
    }

    @JsonProperty("oneOf")
    public List<ObjectType> getOneOf() {
        return oneOf;
    }
}
