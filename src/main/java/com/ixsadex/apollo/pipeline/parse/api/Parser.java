package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * A parser for the stages configured with C. One instance serves one stage.
 */
public interface Parser<C extends ParserStageConfig> {

    void init(C config);

    /**
     * Whether this parser takes the stream that starts with peek.
     */
    boolean isParseable(byte[] peek, ParserContext context, C config);

    /**
     * Parses the stream into the emitter; true means no later stage should see it.
     */
    boolean parse(InputStream inputStream, ParserContext context, C config, Emitter emitter) throws IOException;

    List<String> getDefaultMediaTypes();
}
