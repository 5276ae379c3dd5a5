package com.ixsadex.apollo.client;

import com.ixsadex.apollo.security.KeyRingProvider;

import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.WebTarget;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Typed client of the platform's REST API at one base URL (Main's binding reads the setting
 * apollo.client.url, default the server's own base URL).
 */
public class FusionClient {

    public static final String URL_PROPERTY = "apollo.client.url";

    private final WebTarget base;
    private final KeyRingProvider keyRingProvider = new KeyRingProvider();

    public FusionClient(String baseUrl) {
        this.base = ClientBuilder.newClient().register(JacksonFeature.class).register(MultiPartFeature.class).target(baseUrl);
    }

    public <R> FusionTarget<R> target(Class<R> resourceClass) {
        return new FusionTarget<>(resourceClass, base, null, keyRingProvider.get());
    }
}
