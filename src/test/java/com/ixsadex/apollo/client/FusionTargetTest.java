package com.ixsadex.apollo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.Main;
import com.ixsadex.apollo.client.resources.ParserClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.resources.AppResource;
import com.ixsadex.apollo.resources.ParserResource;
import com.ixsadex.apollo.rest.IfMatchHeader;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.service.ServiceInstanceFactory;

import java.net.ServerSocket;
import java.net.URI;
import java.util.List;

import javax.ws.rs.core.Response;

import org.glassfish.grizzly.http.server.HttpServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FusionTargetTest {

    private static HttpServer server;
    private static FusionClient client;
    private static LocalFusionClient localClient;

    @BeforeAll
    static void start() throws Exception {
        URI base;
        try (ServerSocket socket = new ServerSocket(0)) {
            base = URI.create("http://localhost:" + socket.getLocalPort() + "/");
        }
        server = Main.startServer(base);
        client = new FusionClient(base.toString());
        localClient = new LocalFusionClient(new ServiceInstanceFactory(base, AppResource.class, ParserResource.class), new KeyRingProvider());
    }

    @AfterAll
    static void stop() {
        server.shutdownNow();
    }

    @Test
    void aTypedCallGivesTheValueOrAnUnsuccessfulResponse() throws Exception {
        ParserConfig config = new ParserConfig();
        config.setId("t1");
        assertTrue(client.target(ParserClientResource.class).get(r -> r.createEntity(config)).isSuccessful());

        FusionValueResponse<ParserConfig> found = client.target(ParserClientResource.class).get(r -> r.getEntity("t1"));
        assertEquals(Response.Status.OK, found.getStatus());
        assertEquals("t1", found.orThrow().getId());

        FusionValueResponse<ParserConfig> conflict = client.target(ParserClientResource.class).get(r -> r.createEntity(config));
        assertEquals(Response.Status.CONFLICT, conflict.getStatus());

        FusionResponse deleted = client.target(ParserClientResource.class).run(r -> r.deleteEntity("t1", IfMatchHeader.DEFAULT));
        assertTrue(deleted.isSuccessful());
        FusionValueResponse<ParserConfig> missing = client.target(ParserClientResource.class).get(r -> r.getEntity("t1"));
        assertFalse(missing.isSuccessful());
        assertEquals(Response.Status.NOT_FOUND, missing.getStatus());
        RESTError error = assertThrows(RESTError.class, missing::orThrow);
        assertEquals(Response.Status.NOT_FOUND, error.getStatus());
    }

    @Test
    void aRESTErrorThrownInTheCallableIsAnUnsuccessfulResponse() {
        RESTError thrown = new RESTError(Response.Status.BAD_GATEWAY, Errors.General, "upstream");
        FusionValueResponse<Object> response = client.target(ParserClientResource.class).get(r -> {
            throw thrown;
        });
        assertEquals(Response.Status.BAD_GATEWAY, response.getStatus());
        assertSame(thrown, response.getError());
        assertNull(response.get());
    }

    @Test
    void removeHeaderDropsEveryValueAndAnAuthContextSendsASignedToken() throws Exception {
        FusionTarget<GenericProxyResource> target = localClient.target("parsers");
        target.header("fusion-auth-token", "bad-1").header("Fusion-Auth-Token", "bad-2");
        assertEquals(Response.Status.UNAUTHORIZED, target.get(r -> r.proxyGet("parsers")).getStatus());

        target.removeHeader("FUSION-AUTH-TOKEN");
        target.authContext(new AuthorizationContext(new RegexpAuthorizer(), new Subject("u1", List.of(), List.of(), "native")));
        FusionValueResponse<Response> ok = target.get(r -> r.proxyGet("parsers"));
        assertTrue(ok.isSuccessful());

        FusionValueResponse<Response> notFound = target.get(r -> r.proxyGetWithPath("parsers", "nope/deeper"));
        assertEquals(Response.Status.NOT_FOUND, notFound.getStatus());
        assertEquals(404, notFound.orThrow().getStatus());

        assertEquals(Response.Status.SERVICE_UNAVAILABLE, localClient.target("blobs").get(r -> r.proxyGet("blobs")).getStatus());
    }
}
