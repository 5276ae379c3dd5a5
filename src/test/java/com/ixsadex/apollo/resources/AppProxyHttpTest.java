package com.ixsadex.apollo.resources;

import static com.ixsadex.apollo.resources.TestServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.rest.security.AuthorizationContextProvider;
import com.ixsadex.apollo.security.KeyRing;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.stubs.PlatformServicesStandIn;

import java.net.URI;
import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.List;

import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The app-scoped proxy and the request's authorization context, through the started server, with
 * the platform's other services at the platform services stand-in.
 */
class AppProxyHttpTest {

    private static URI base;
    private static PlatformServicesStandIn platform;

    @BeforeAll
    static void start() throws Exception {
        int platformPort = TestServer.freePort();
        System.setProperty(FusionClient.URL_PROPERTY, "http://localhost:" + platformPort + "/");
        base = TestServer.start();
        System.clearProperty(FusionClient.URL_PROPERTY);
        platform = PlatformServicesStandIn.start(platformPort, base.toString());
        assertEquals(200, call("POST", "apps", "{\"id\":\"shop\",\"name\":\"Shop\"}", null).statusCode());
        assertEquals(200, call("POST", "parsers", "{\"id\":\"p1\"}", null).statusCode());
        assertEquals(200, call("POST", "parsers", "{\"id\":\"p2\"}", null).statusCode());
    }

    @AfterAll
    static void stop() {
        platform.stop();
        TestServer.stop();
    }

    private static HttpResponse<String> call(String method, String path, String body, String token) throws Exception {
        return send(method, path, body == null ? null : body.getBytes(), AuthorizationContextProvider.TOKEN_HEADER, token);
    }

    @Test
    void forwardsToTheMappedServiceInTheAppsContext() throws Exception {
        HttpResponse<String> list = call("GET", "apps/shop/parsers", null, null);
        assertEquals(200, list.statusCode());
        assertTrue(list.body().contains("\"p1\"") && list.body().contains("\"p2\""), list.body());
        assertTrue(call("GET", "apps/shop/parsers/p1", null, null).body().contains("\"id\":\"p1\""));
        // The path keeps its slashes: /parsers/p1/parse exists for POST only.
        assertEquals(405, call("GET", "apps/shop/parsers/p1/parse", null, null).statusCode());

        assertEquals(200, call("POST", "apps/shop/parsers", "{\"id\":\"p3\"}", null).statusCode());
        String linked = call("GET", "parsers/p3?links=true", null, null).body();
        assertTrue(linked.contains("\"object\":\"app:shop\""), linked);

        assertEquals(204, call("DELETE", "apps/shop/parsers/p3", null, null).statusCode());
        assertEquals(404, call("GET", "parsers/p3", null, null).statusCode());
        assertEquals(404, call("GET", "apps/shop/parsers/p3", null, null).statusCode());

        assertEquals(200, call("POST", "apps/shop/collections", "{\"id\":\"c1\"}", null).statusCode());
        assertTrue(call("GET", "apps/shop/collections/c1", null, null).body().contains("\"id\":\"c1\""));
    }

    @Test
    void unknownAppOrServiceIsNotFound() throws Exception {
        assertEquals(404, call("GET", "apps/nope/parsers", null, null).statusCode());
        assertEquals(404, call("GET", "apps/shop/nothing", null, null).statusCode());
        assertEquals(404, call("GET", "apps/shop/groups/nope", null, null).statusCode());
    }

    @Test
    void aFailedClientCallIsAnUnsuccessfulResponse() {
        FusionClient client = new FusionClient(base.toString());
        FusionValueResponse<ParserConfig> missing = client.target(ParserClientResource.class).get(r -> r.getEntity("nope"));
        assertEquals(Response.Status.NOT_FOUND, missing.getStatus());
        assertEquals(Response.Status.NOT_FOUND, assertThrows(RESTError.class, missing::orThrow).getStatus());
        FusionValueResponse<Object> thrown = client.target(ParserClientResource.class).get(r -> {
            throw new RESTError(Response.Status.CONFLICT, Errors.General, "exists");
        });
        assertFalse(thrown.isSuccessful());
        assertEquals(Response.Status.CONFLICT, thrown.getStatus());
    }

    @Test
    void aTokenSignedWithTheKeyRingsKeyPassesAndABadSignatureIs401() throws Exception {
        KeyRing keyRing = new KeyRingProvider().get();
        String token = AuthorizationContextProvider.createToken(keyRing, new Subject("u1", List.of(), List.of("user"), "native"));
        assertEquals(200, call("GET", "apps/shop/parsers/p1", null, token).statusCode());

        String otherKey = Base64.getEncoder().encodeToString("another-key-of-at-least-thirty-two-bytes".getBytes());
        String forged = AuthorizationContextProvider.createToken(new KeyRing(otherKey), new Subject("u1", List.of(), List.of(), "native"));
        assertEquals(401, call("GET", "apps/shop/parsers/p1", null, forged).statusCode());
        assertEquals(401, call("GET", "parsers", null, "not-a-token").statusCode());
    }
}
