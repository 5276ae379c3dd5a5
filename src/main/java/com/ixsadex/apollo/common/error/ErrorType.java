package com.ixsadex.apollo.common.error;

/**
 * A kind of error carried by a RESTError; implemented by error enums.
 */
public interface ErrorType {
    String name();
}
