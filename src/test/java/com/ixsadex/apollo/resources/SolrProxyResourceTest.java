package com.ixsadex.apollo.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.solr.SolrSettings;
import com.ixsadex.apollo.rest.security.AuthorizationContextProvider;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;
import com.ixsadex.apollo.stubs.SolrStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Solr proxy through the running server, and SolrQueryHelper, against the Solr stand-in.
 */
class SolrProxyResourceTest {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static com.sun.net.httpserver.HttpServer solr;
    private static Client client;
    private static String solrUrl;
    private static String apiUrl;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        solr = SolrStandIn.start(0);
        solrUrl = "http://localhost:" + solr.getAddress().getPort() + "/solr";
        Path settings = dir.resolve("solr.json");
        Files.writeString(settings, ("{'searchClusters': [{'id': 'main', 'solrUrl': '" + solrUrl + "'},"
                + " {'id': 'other', 'solrUrl': 'http://otherhost:8983/solr'}],"
                + " 'collections': [{'id': 'docs', 'searchClusterId': 'main', 'solrParams': {'name': 'docs_v1'}},"
                + " {'id': 'logs', 'searchClusterId': 'main', 'solrParams': {'name': 'logs'}, 'partitions': ['a', 'b']},"
                + " {'id': 'remote', 'searchClusterId': 'other', 'solrParams': {'name': 'remote'}}]}").replace('\'', '"'));
        System.setProperty(SolrSettings.CONFIG_PROPERTY, settings.toString());
        apiUrl = TestServer.start().toString();
        client = ClientBuilder.newClient();
        post(solrUrl + "/docs_v1/update", "[{'id': '1', 'title': 'a'}, {'id': '2', 'title': 'b'}]");
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
        solr.stop(0);
        System.clearProperty(SolrSettings.CONFIG_PROPERTY);
    }

    @Test
    void proxiesToTheCollectionsSolr() throws Exception {
        assertEquals(200, client.target(apiUrl + "solr").request().get().getStatus());
        assertEquals(1, get(apiUrl + "solr/docs/select?q=title:a").at("/response/numFound").asInt());
        Response posted = client.target(apiUrl + "solr/docs/select").request()
                .post(Entity.form(new Form("q", "*:*").param("rows", "1")));
        JsonNode all = MAPPER.readTree(posted.readEntity(String.class));
        assertEquals(2, all.at("/response/numFound").asInt());
        assertEquals(1, all.at("/response/docs").size());

        // an update goes to both partitions; luke asks only the second-to-last one
        assertEquals(200, post(apiUrl + "solr/logs/update", "[{'id': 'x'}]").getStatus());
        post(solrUrl + "/logs_b/update", "[{'id': 'y'}]");
        assertEquals(2, get(solrUrl + "/logs_b/admin/luke").at("/index/numDocs").asInt());
        assertEquals(1, get(apiUrl + "solr/logs/admin/luke").at("/index/numDocs").asInt());
        assertEquals(200, post(apiUrl + "solr/logs/update", "{'delete': {'id': 'x'}}").getStatus());
        assertEquals(1, get(solrUrl + "/logs_b/admin/luke").at("/index/numDocs").asInt());
        assertEquals(400, post(apiUrl + "solr/logs/update", "[{'title': 'no id'}]").getStatus());
    }

    @Test
    void refusesUnknownCollectionsAndParamsReachingElsewhere() {
        assertEquals(404, status("solr/nope/select"));
        assertEquals(403, status("solr/docs/select?shards=otherhost:8983/solr/docs_v1"));
        assertEquals(200, status("solr/docs/select?shards=" + solrUrl.substring(7) + "/logs_a," + solrUrl.substring(7) + "/logs_b"));
        assertEquals(403, status("solr/docs/select?collection=remote"));
        assertEquals(200, status("solr/docs/select?collection=docs_v1,logs_a"));
    }

    @Test
    void eachRequestIsCheckedWithItsOwnCaller() throws Exception {
        String token = AuthorizationContextProvider.createToken(new KeyRingProvider().get(), new Subject("u1", List.of(), List.of(), "native"));
        assertEquals(403, client.target(apiUrl + "solr/docs/select?collection=logs_a").request()
                .header(AuthorizationContextProvider.TOKEN_HEADER, token).get().getStatus());
        assertEquals(200, status("solr/docs/select?collection=logs_a"));
    }

    @Test
    void helperQueriesWithGetAndPostAfterTheAuthorizationCheck() throws Exception {
        SolrSettings settings = SolrSettings.load();
        CollectionComponent collections = new CollectionComponent(settings);
        SolrQueryHelper helper = new SolrQueryHelper(collections, new SearchClusterComponent(settings, collections), MAPPER);
        AuthorizationContext context = new AuthorizationContext((subject, method, path) -> path.startsWith("/solr/docs/"), null);

        MultivaluedMap<String, String> params = new MultivaluedHashMap<>();
        params.putSingle("q", "title:b");
        SearchAPI.SearchResponse response = helper.query(params, null, "docs", "select", "GET", context);
        assertEquals(1, response.response.numFound);
        assertEquals("2", response.response.docs.get(0).get("id"));

        params.putSingle("q", "*:*");
        params.putSingle("rows", "1");
        response = helper.query(params, null, "docs", "select", "POST", context);
        assertEquals(2, response.response.numFound);
        assertEquals(1, response.response.docs.size());
        assertEquals("true", ((Map<?, ?>) response.responseHeader.get("params")).get("isFusionQuery"));

        assertThrows(AccessDeniedException.class, () -> helper.query(null, null, "logs", "select", "GET", context));
        AuthorizationContext anyone = new AuthorizationContext((subject, method, path) -> true, null);
        assertThrows(IllegalStateException.class, () -> helper.query(null, null, "nope", "select", "GET", anyone));
    }

    private static int status(String path) {
        return client.target(apiUrl + path).request().get().getStatus();
    }

    private static JsonNode get(String url) throws Exception {
        return MAPPER.readTree(client.target(url).request().get(String.class));
    }

    /**
     * Posts json written with single quotes.
     */
    private static Response post(String url, String json) {
        Response response = client.target(url).request().post(Entity.json(json.replace('\'', '"')));
        response.bufferEntity();
        return response;
    }
}
