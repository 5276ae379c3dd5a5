package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.pipeline.PipelineDocument;

/**
 * Receives what a parsing component produces from one stream.
 */
public interface DocumentEmitter {

    void emitDocument(PipelineDocument doc, ParserContext context);

    void emitDiagnostic(ParserDiagnostic diagnostic);
}
