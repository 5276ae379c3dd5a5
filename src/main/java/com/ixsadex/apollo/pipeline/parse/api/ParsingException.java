/*
 * A checked IOException that carries a ParserErrors category, so callers of parse methods that
 * declare IOException receive it and can branch on getErrorType.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import java.io.IOException;

public class ParsingException extends IOException {

    private final ParserErrors errorType;

    public ParsingException(ParserErrors errorType, String message) {
        super(message);
        this.errorType = errorType;
    }

    public ParsingException(ParserErrors errorType, String message, Throwable cause) {
        super(message, cause);
        this.errorType = errorType;
    }

    public ParserErrors getErrorType() {
        return errorType;
    }
}
