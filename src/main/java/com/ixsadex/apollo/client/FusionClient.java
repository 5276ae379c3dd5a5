package com.ixsadex.apollo.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.security.KeyRingProvider;

import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;

import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;

/**
 * Typed client of the platform's REST API at one base URL (setting apollo.client.url, default
 * http://localhost:&lt;apollo.port or 8765&gt;/).
 */
public class FusionClient {

    public static final String URL_PROPERTY = "apollo.client.url";

    private final String baseUrl;
    private final Client client;
    private final KeyRingProvider keyRingProvider = new KeyRingProvider();
    private final ObjectMapper objectMapper = new ObjectMapper();

    @Inject
    public FusionClient() {
        this(System.getProperty(URL_PROPERTY, "http://localhost:" + Integer.getInteger("apollo.port", 8765) + "/"));
    }

    public FusionClient(String baseUrl) {
        this.baseUrl = baseUrl;
        this.client = ClientBuilder.newClient().register(JacksonFeature.class).register(MultiPartFeature.class);
    }

    public <R> FusionTarget<R> target(Class<R> resourceClass) {
        return new FusionTarget<>(resourceClass, client.target(baseUrl), null, keyRingProvider.get(), objectMapper);
    }
}
