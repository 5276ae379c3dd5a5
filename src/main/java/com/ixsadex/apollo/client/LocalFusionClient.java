/*
 * Gives FusionTarget objects for GenericProxyResource, asking ServiceInstanceFactory for the
 * service's base URI each time target is called. When a URI is found, the target points at it;
 * when none is, the base is null and every call returns 503 with a message naming the service. One
 * JAX-RS Client is shared by all targets, and the key ring is fetched again for each target.
 */
package com.ixsadex.apollo.client;

import com.google.common.base.Optional;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.net.URI;

import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

/**
 * Raw proxy client of a named service, at the instance ServiceInstanceFactory resolves it to.
 * Calls to a service with no instance fail with 503.
 */
public class LocalFusionClient {

    private final ServiceInstanceFactory serviceInstanceFactory;
    private final KeyRingProvider keyRingProvider;
    private final Client client = ClientBuilder.newClient();

    @Inject
    public LocalFusionClient(ServiceInstanceFactory serviceInstanceFactory, KeyRingProvider keyRingProvider) {
        this.serviceInstanceFactory = serviceInstanceFactory;
        this.keyRingProvider = keyRingProvider;
    }

    public FusionTarget<GenericProxyResource> target(String serviceName) {
        // Resolved per call, so a service that gains or loses an instance is seen on the next
        // target call.
        Optional<URI> baseUri = serviceInstanceFactory.getBaseUri(serviceName);
        return new FusionTarget<>(GenericProxyResource.class,
                baseUri.isPresent() ? client.target(baseUri.get()) : null,
                "Service '" + serviceName + "' is not available",
                keyRingProvider.get());
    }
}
