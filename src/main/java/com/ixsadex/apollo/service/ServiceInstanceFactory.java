package com.ixsadex.apollo.service;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.ServiceName;

import java.net.URI;
import java.util.Arrays;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Resolves a service name to the base URI of the instance serving it: this server's own services
 * (the @ServiceName values of the resource classes it hosts) to this server, any other to the
 * platform's REST API when its URI is given, else to none.
 */
public class ServiceInstanceFactory {

    private final URI baseUri;
    private final URI platformUri;
    private final Set<String> localServices;

    public ServiceInstanceFactory(URI baseUri, URI platformUri, Class<?>... hostedResources) {
        this.baseUri = baseUri;
        this.platformUri = platformUri;
        this.localServices = Arrays.stream(hostedResources)
                .map(c -> c.getAnnotation(ServiceName.class))
                .filter(a -> a != null)
                .map(ServiceName::value)
                .collect(Collectors.toSet());
    }

    public Optional<URI> getBaseUri(String serviceName) {
        return localServices.contains(serviceName) ? Optional.of(baseUri) : Optional.fromNullable(platformUri);
    }
}
