/*
 * Checked exception for a refused operation, carrying the message that becomes the 403 body.
 */
package com.ixsadex.apollo.security;

/**
 * Answered with 403 by AccessDeniedExceptionMapper.
 */
public class AccessDeniedException extends Exception {

    public AccessDeniedException(String message) {
        super(message);
    }
}
