package com.ixsadex.apollo.rest;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

/**
 * The parse-context entries a request carries in its "fusion-pc-" headers.
 */
public class ParserContextAdditionalInfo {

    private final Map<String, List<Object>> entries;

    public ParserContextAdditionalInfo(Map<String, List<Object>> entries) {
        this.entries = entries;
    }

    /**
     * Passes each entry with a copy of its values, so one parse context cannot change another's.
     */
    public void forEach(BiConsumer<? super String, ? super List<Object>> action) {
        entries.forEach((key, values) -> action.accept(key, new ArrayList<>(values)));
    }
}
