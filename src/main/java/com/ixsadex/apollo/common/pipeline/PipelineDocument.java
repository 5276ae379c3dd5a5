package com.ixsadex.apollo.common.pipeline;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * A document as produced by a parser: an id and an ordered list of named fields, where a name may
 * occur more than once.
 */
public class PipelineDocument {

    private String id;
    private final List<PipelineField> fields = new ArrayList<>();

    public PipelineDocument() {
    }

    public PipelineDocument(String id) {
        this.id = id;
    }

    /**
     * The name under which a value of the given scope is stored, e.g. ("parser", "title") gives
     * "parser_title".
     */
    public static String metadataKey(String scope, String key) {
        return scope + "_" + key;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void addField(String name, Object value) {
        fields.add(new PipelineField(name, value));
    }

    public List<PipelineField> getFields() {
        return fields;
    }

    public List<PipelineField> getFields(String name) {
        return fields.stream().filter(f -> f.getName().equals(name)).collect(Collectors.toList());
    }

    /**
     * The first field with that name, or null.
     */
    public PipelineField getFirstField(String name) {
        return fields.stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }
}
