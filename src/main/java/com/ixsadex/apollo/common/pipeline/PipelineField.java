/*
 * An immutable pair of a name and a value. PipelineDocument keeps these in insertion order, and
 * names may repeat.
 */
package com.ixsadex.apollo.common.pipeline;

/**
 * One named value of a PipelineDocument.
 */
public class PipelineField {

    private final String name;
    private final Object value;

    public PipelineField(String name, Object value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }
}
