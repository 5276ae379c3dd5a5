/*
 * Runs before each JAX-RS request is handled. It turns the request headers into an authorization
 * context using the injected key ring provider, and stores that context in a thread-local for code
 * that runs later on the same thread.
 */
package com.ixsadex.apollo.rest;

import com.ixsadex.apollo.rest.security.AuthorizationContextProvider;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.AuthorizationContextThreadLocal;
import com.ixsadex.apollo.security.KeyRingProvider;

import java.io.IOException;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.ext.Provider;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Provider
public class AuthorizationContextFilter implements ContainerRequestFilter {

  private static final Logger LOG = LoggerFactory.getLogger(AuthorizationContextFilter.class);

  private final KeyRingProvider keyRingProvider;

  @Inject
  public AuthorizationContextFilter(KeyRingProvider keyRingProvider) {
    this.keyRingProvider = keyRingProvider;
  }

  @Override
  public void filter(ContainerRequestContext requestContext) throws IOException {
    AuthorizationContext authorizationContext =
      AuthorizationContextProvider.buildAuthorizationContext(
        keyRingProvider,
        requestContext.getHeaders()
      );
    // Code on this request thread reads this context through AuthorizationContextThreadLocal; the
    // filter never calls abortWith, so the request always goes on to its resource.
    AuthorizationContextThreadLocal.set(authorizationContext);
  }
}
