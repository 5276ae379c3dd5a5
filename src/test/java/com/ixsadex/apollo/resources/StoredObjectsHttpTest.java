package com.ixsadex.apollo.resources;

import static com.ixsadex.apollo.resources.TestServer.MAPPER;
import static com.ixsadex.apollo.resources.TestServer.call;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.resources.TestServer.Reply;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Apps, parser configs and parser templates through the started server.
 */
class StoredObjectsHttpTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @AfterAll
    static void stop() {
        TestServer.stop();
    }

    @Test
    void appsCrud() throws Exception {
        assertEquals(200, call("POST", "apps", "{\"id\":\"crm\",\"name\":\"CRM\",\"owner\":\"sales\"}").status());
        Reply read = call("GET", "apps/crm", null);
        assertEquals("CRM", read.json().get("name").asText());
        assertEquals("sales", read.json().get("owner").asText());
        assertEquals(200, call("PUT", "apps/crm", "{\"name\":\"CRM 2\"}").status());
        assertEquals("CRM 2", call("GET", "apps/crm", null).json().get("name").asText());
        assertTrue(call("GET", "apps", null).json().findValuesAsText("id").contains("crm"));
        // Without apollo.client.url, a service this program doesn't host has no instance.
        assertEquals(503, call("GET", "apps/crm/collections", null).status());
        assertEquals(204, call("DELETE", "apps/crm", null).status());
        assertEquals(404, call("GET", "apps/crm", null).status());
        assertTrue(call("GET", "apps/_schema", null).json().get("additionalProperties").asBoolean());
    }

    @Test
    void parserConfigsCrudAndValidation() throws Exception {
        String parser = "{\"id\":\"pdfs\",\"parserStages\":[{\"type\":\"tika\",\"inheritMediaTypes\":false,\"mediaTypes\":[\"application/pdf\"]}]}";
        assertEquals(200, call("POST", "parsers", parser).status());
        JsonNode stage = call("GET", "parsers/pdfs", null).json().get("parserStages").get(0);
        assertEquals("tika", stage.get("type").asText());
        assertEquals("application/pdf", stage.get("mediaTypes").get(0).asText());
        assertEquals(200, call("PUT", "parsers/pdfs", parser.replace("application/pdf", "text/plain")).status());
        assertEquals("text/plain", call("GET", "parsers/pdfs", null).json().at("/parserStages/0/mediaTypes/0").asText());

        Reply refused = call("PUT", "parsers/pdfs", "{\"parserStages\":[{\"type\":\"tika\",\"inheritMediaTypes\":false}]}");
        assertEquals(400, refused.status());
        assertEquals("RESTValidationError", refused.json().get("type").asText());
        assertTrue(refused.json().get("message").asText().startsWith("IntraSchemaError"));
        assertEquals("mediaTypes", refused.json().at("/errors/0/property").asText());
        assertEquals("text/plain", call("GET", "parsers/pdfs", null).json().at("/parserStages/0/mediaTypes/0").asText());

        JsonNode schema = call("GET", "parsers/_schema", null).json();
        assertEquals("tika", schema.at("/properties/parserStages/items/oneOf/0/properties/type/enum/0").asText());
        assertEquals(204, call("DELETE", "parsers/pdfs", null).status());
    }

    @Test
    void templates() throws Exception {
        assertTrue(call("GET", "templates/parsers", null).json().findValuesAsText("id").contains("default"));
        Reply first = call("GET", "templates/parsers/default", null);
        assertEquals("tika", first.json().at("/parserStages/0/type").asText());
        assertNotEquals(first.json().get("id").asText(), call("GET", "templates/parsers/default", null).json().get("id").asText());
        assertNotEquals("default", first.json().get("id").asText());
        assertEquals("mine", call("GET", "templates/parsers/default?id=mine", null).json().get("id").asText());
        assertEquals(404, call("GET", "templates/parsers/nope", null).status());
    }

    @Test
    void unknownAndExistingIds() throws Exception {
        assertEquals(404, call("GET", "parsers/missing", null).status());
        assertEquals(404, call("PUT", "apps/missing", "{}").status());
        Reply missing = call("DELETE", "apps/missing", null);
        assertEquals(404, missing.status());
        assertEquals("RESTError", missing.json().get("type").asText());
        assertEquals(200, call("POST", "apps", "{\"id\":\"twice\"}").status());
        assertEquals(409, call("POST", "apps", "{\"id\":\"twice\"}").status());
        call("DELETE", "apps/twice", null);
    }

    @Test
    void contextLinks() throws Exception {
        call("POST", "apps", "{\"id\":\"shop\"}");
        assertEquals(200, call("POST", "parsers?context=app:shop", "{\"id\":\"linked\"}").status());
        assertFalse(call("GET", "parsers/linked", null).json().has("links"));
        List<Link> links = MAPPER.convertValue(call("GET", "parsers/linked?links=true", null).json().get("links"),
                new TypeReference<List<Link>>() {});
        Link expected = Link.create(FusionResource.of(FusionResourceType.PARSER, "linked"), FusionResource.app("shop"), LinkType.InContextOf);
        assertEquals(List.of(expected), links);

        call("DELETE", "parsers/linked", null);
        call("POST", "parsers", "{\"id\":\"linked\"}");
        assertEquals(0, call("GET", "parsers/linked?links=true", null).json().get("links").size());
        assertEquals(0, call("GET", "apps/shop?links=true", null).json().get("links").size());
        call("DELETE", "parsers/linked", null);
        call("DELETE", "apps/shop", null);
    }
}
