/*
 * Keeps a parser's context as a multi-valued map from string keys to values. Each setter stores
 * one value under its key, or drops the key when given null, and each getter reads the first value
 * as a string. forEachNonInternal hands a caller every entry except content type, charset, id
 * field and "field_"-prefixed keys.
 */
package com.ixsadex.apollo.pipeline.parse.impl;

import com.ixsadex.apollo.pipeline.parse.api.ParserContext;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.ws.rs.core.MultivaluedHashMap;

public class DefaultParserContext extends MultivaluedHashMap<String, Object> implements ParserContext {

    public static final String RESOURCE_NAME = "resource_name";
    public static final String CONTENT_TYPE = "content_type";
    public static final String CHARSET = "charset";
    public static final String ID_FIELD = "id-field";
    /**
     * Keys starting with this prefix are skipped by forEachNonInternal, just like the three exact
     * keys above.
     */
    public static final String FIELD_PREFIX = "field_";

    @Override
    public void setInitialResourceName(String resourceName) {
        putOrRemove(ParserContext.initial(RESOURCE_NAME), resourceName);
    }

    @Override
    public void setInitialContentType(String contentType) {
        putOrRemove(ParserContext.initial(CONTENT_TYPE), contentType);
    }

    @Override
    public Optional<String> getCharset() {
        return first(CHARSET);
    }

    @Override
    public void setCharset(String charset) {
        putOrRemove(CHARSET, charset);
    }

    @Override
    public Optional<String> getContentType() {
        return first(CONTENT_TYPE);
    }

    @Override
    public String getResourceName() {
        return first(RESOURCE_NAME).orElse(null);
    }

    /**
     * The same as the resource name: a context describes one top-level stream.
     */
    @Override
    public String getAbsoluteResourceName() {
        return getResourceName();
    }

    @Override
    public void forEachNonInternal(BiConsumer<String, List<Object>> action) {
        forEach((key, values) -> {
            // For keys "resource_name", "charset" and "field_author", only "resource_name" reaches
            // the action.
            if (!key.equals(CONTENT_TYPE) && !key.equals(CHARSET) && !key.equals(ID_FIELD) && !key.startsWith(FIELD_PREFIX)) {
                action.accept(key, values);
            }
        });
    }

    /**
     * A null value removes the key, so that no null value is ever stored. Otherwise putSingle
     * replaces any earlier values with just this one.
     */
    private void putOrRemove(String key, Object value) {
        if (value == null) {
            remove(key);
        } else {
            putSingle(key, value);
        }
    }

    private Optional<String> first(String key) {
        // getFirst gives null when the key is absent, which becomes an empty Optional.
        // String.valueOf turns a non-String value into text.
        return Optional.ofNullable(getFirst(key)).map(String::valueOf);
    }
}
