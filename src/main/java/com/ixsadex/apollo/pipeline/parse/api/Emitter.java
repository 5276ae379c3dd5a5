package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

/**
 * What a parser stage hands its output to: documents, and errors it reports instead of throwing.
 */
public interface Emitter {

    void emitDocument(PipelineDocument doc, ParserContext context);

    void emitError(Exception error, ParserContext context);
}
