package com.ixsadex.apollo.security;

/**
 * Holds the authorization context of the request the current thread is handling.
 */
public class AuthorizationContextThreadLocal {

    private static final ThreadLocal<AuthorizationContext> CONTEXT = new ThreadLocal<>();

    public static void set(AuthorizationContext context) {
        CONTEXT.set(context);
    }

    public static AuthorizationContext get() {
        return CONTEXT.get();
    }
}
