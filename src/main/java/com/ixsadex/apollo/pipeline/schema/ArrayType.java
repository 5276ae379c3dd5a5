/*
 * An array schema node whose "items" is the element schema; the package constructor takes any
 * element schema, the public factory only objects.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.annotation.JsonProperty;

public class ArrayType extends SchemaType {

    private final SchemaType items;

    ArrayType(SchemaType items) {
        super("array");
        this.items = items;
    }

    public static ArrayType createObjectArray(ObjectType items) {
        return new ArrayType(items);
    }

    @JsonProperty("items")
    public SchemaType getItems() {
        return items;
    }
}
