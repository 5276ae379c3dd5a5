package com.ixsadex.apollo.pipeline.parse.api;

import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.ws.rs.core.MultivaluedMap;

/**
 * What is known about the stream being parsed, as multi-valued entries. Keys include
 * "resource_name", "content_type", "charset", "content_length", "last_modified", "creation_time",
 * "id-field" and "field_*" entries from the request.
 */
public interface ParserContext extends MultivaluedMap<String, Object> {

    /**
     * The key of a value known before parsing starts, such as "last_modified".
     */
    static String initial(String name) {
        return name;
    }

    void setInitialResourceName(String resourceName);

    void setInitialContentType(String contentType);

    Optional<String> getCharset();

    void setCharset(String charset);

    Optional<String> getContentType();

    String getResourceName();

    String getAbsoluteResourceName();

    /**
     * Passes each entry that is not only for the parser itself (content type, charset, id field
     * and "field_*" entries are).
     */
    void forEachNonInternal(BiConsumer<String, List<Object>> action);
}
