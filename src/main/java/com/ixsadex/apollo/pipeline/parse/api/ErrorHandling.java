package com.ixsadex.apollo.pipeline.parse.api;

/**
 * What a stage does with an error met while parsing.
 */
public enum ErrorHandling {
    /** Logged at debug level and dropped. */
    ignore,
    /** Logged and passed to the error handler of the parse call. */
    report,
    /** Stops parsing with a ParsingException. */
    fail
}
