/*
 * Turns a class into an object schema. It asks Jackson's serialization config for the class's
 * properties and maps each property that can be serialised to a schema node. process picks the
 * node from the Java type and falls back to processObject for bean types, so the two methods
 * recurse into each other. A set of the classes on the current path is shared through that
 * recursion.
 */
package com.ixsadex.apollo.pipeline.schema;

import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationConfig;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Builds the JSON schema of a class from the properties Jackson reads and writes on it.
 */
public class SchemaGenerator {

    /**
     * Comes from a default ObjectMapper, so properties are the ones Jackson finds with its default
     * settings.
     */
    private static final SerializationConfig CONFIG = new ObjectMapper().getSerializationConfig();

    public static ObjectType processObject(Class<?> type) {
        return processObject(CONFIG.constructType(type), new HashSet<>());
    }

    private static ObjectType processObject(JavaType type, Set<Class<?>> seen) {
        ObjectType schema = ObjectType.create();
        // A class met again inside itself stays an open object, so recursive types end.
        if (!seen.add(type.getRawClass())) {
            // With class Node holding List<Node> children, "children" becomes an array whose items
            // is this bare object with no properties.
            return schema;
        }
        BeanDescription description = CONFIG.introspect(type);
        for (BeanPropertyDefinition property : description.findProperties()) {
            if (property.couldSerialize()) {
                schema.withProperty(property.getName(), process(property.getPrimaryType(), seen));
            }
        }
        // Removing the class once its properties are done lets it be expanded again elsewhere. Two
        // Address properties side by side each get the full schema; only nesting inside itself is
        // cut.
        seen.remove(type.getRawClass());
        return schema;
    }

    private static SchemaType process(JavaType type, Set<Class<?>> seen) {
        Class<?> raw = type.getRawClass();
        // Arrays and collections are checked first, so a List<String> becomes an array of strings,
        // not an object.
        if (type.isArrayType() || type.isCollectionLikeType()) {
            return new ArrayType(process(type.getContentType(), seen));
        } else if (type.isMapLikeType()) {
            return ObjectType.create().withAdditionalProperties(true);
        } else if (type.isEnumType()) {
            // Allowed values are the constants' toString results.
            return StringType.create().withAllowedValues(Arrays.stream(raw.getEnumConstants()).map(Object::toString).toArray(String[]::new));
        } else if (CharSequence.class.isAssignableFrom(raw) || raw == char.class || raw == Character.class) {
            return StringType.create();
        } else if (raw == boolean.class || raw == Boolean.class) {
            return new SchemaType("boolean");
        } else if (raw == int.class || raw == long.class || raw == short.class || raw == byte.class
                || raw == Integer.class || raw == Long.class || raw == Short.class || raw == Byte.class) {
            return new SchemaType("integer");
        } else if (raw.isPrimitive() || Number.class.isAssignableFrom(raw)) {
            return new SchemaType("number");
        } else if (raw == Object.class) {
            return new SchemaType(null);
        }
        return processObject(type, seen);
    }
}
