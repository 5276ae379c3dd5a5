package com.ixsadex.apollo.names;

import java.util.Arrays;
import java.util.stream.Collectors;

/**
 * The kinds of resource a FusionResource names. Each has a prefix for simple names (INDEX_PIPELINE
 * is "index-pipeline") and a pretty name ("Index Pipeline").
 */
public enum FusionResourceType {
    COLLECTION, PARSER, INDEX_PIPELINE, INDEX_PROFILE, QUERY_PIPELINE, QUERY_PROFILE, DATASOURCE,
    SPARK_JOB, EXPERIMENT, CUSTOM_RULE_TYPE, GROUP, TASK, APPKIT_APP, BLOB, APP, JOB;

    public String getPrefix() {
        return name().toLowerCase().replace('_', '-');
    }

    public String getPrettyName() {
        return Arrays.stream(name().split("_"))
                .map(word -> word.charAt(0) + word.substring(1).toLowerCase())
                .collect(Collectors.joining(" "));
    }

    public static FusionResourceType fromPrefix(String prefix) {
        return Arrays.stream(values()).filter(t -> t.getPrefix().equals(prefix)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Unknown resource type '" + prefix + "'"));
    }
}
