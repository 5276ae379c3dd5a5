package com.ixsadex.apollo.security;

/**
 * Decides whether a subject's permissions allow a method on a path.
 */
public interface Authorizer {

    boolean isAuthorized(Subject subject, HttpMethod method, String path);
}
