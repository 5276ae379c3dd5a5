package com.ixsadex.apollo.rest.security;

import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;

import java.util.function.Supplier;

/**
 * Request-scoped source of the injectable AuthorizationContext: the one AuthorizationContextFilter
 * bound to the thread. It is injected as a proxy, so it is read when first used by the resource
 * method, after the filter ran.
 */
public class AuthorizationContextFactory implements Supplier<AuthorizationContext> {

    @Override
    public AuthorizationContext get() {
        return AuthorizationContextThreadLocal.get();
    }
}
