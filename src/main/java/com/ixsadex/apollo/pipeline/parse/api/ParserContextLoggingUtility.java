/*
 * A static helper that writes one debug line per parsed resource through a class-level SLF4J
 * logger.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ParserContextLoggingUtility {

    private static final Logger LOG = LoggerFactory.getLogger(ParserContextLoggingUtility.class);

    private ParserContextLoggingUtility() {
    }

    /**
     * Logs at debug which parser handled the context's resource.
     */
    public static void logParserHistoryAnyType(ParserContext context, String mediaType, Class<?> parserClass,
                                               ParserStageConfig stageConfig) {
        // Placeholders defer formatting until debug is enabled, but the arguments are still
        // evaluated; a context without a content type logs "unknown type".
        LOG.debug("Parsed {} ({}) with {} as {}, stage {}", context.getAbsoluteResourceName(),
                context.getContentType().orElse("unknown type"), parserClass.getSimpleName(), mediaType, stageConfig);
    }
}
