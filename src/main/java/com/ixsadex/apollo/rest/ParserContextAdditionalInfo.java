package com.ixsadex.apollo.rest;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.rest.providers.ParserContextAdditionalInfoProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;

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

    /**
     * The request's value as built by ParserContextAdditionalInfoProvider, for Jersey's binder,
     * which takes suppliers rather than HK2 factories.
     */
    public static class RequestSupplier implements Supplier<ParserContextAdditionalInfo> {

        private final ParserContextAdditionalInfoProvider provider;

        @Inject
        public RequestSupplier(HttpHeaders headers, ObjectMapper mapper) {
            this.provider = new ParserContextAdditionalInfoProvider(headers, mapper);
        }

        @Override
        public ParserContextAdditionalInfo get() {
            return provider.provide();
        }
    }
}
