package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.error.ErrorType;

public enum ParserErrors implements ErrorType {
    /** No stage of the parser takes the stream. */
    CouldNotFindParserForStream,
    /** The stream's media type was neither given nor detectable. */
    NoMediaTypeFound,
    /** A stage whose error handling is "fail" met an error. */
    ParseFailed,
    Unknown
}
