package com.ixsadex.apollo.rest.security;

import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.KeyRingProvider;

import java.util.function.Supplier;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;

/**
 * Request-scoped source of the injectable AuthorizationContext. It is built from the request's
 * headers, like the one AuthorizationContextFilter binds to the thread, because resource instances
 * can be created before request filters run.
 */
public class AuthorizationContextFactory implements Supplier<AuthorizationContext> {

    private final KeyRingProvider keyRingProvider;
    private final HttpHeaders headers;

    @Inject
    public AuthorizationContextFactory(KeyRingProvider keyRingProvider, HttpHeaders headers) {
        this.keyRingProvider = keyRingProvider;
        this.headers = headers;
    }

    @Override
    public AuthorizationContext get() {
        return AuthorizationContextProvider.buildAuthorizationContext(keyRingProvider, headers.getRequestHeaders());
    }
}
