/*
 * Tests of parsing, rewriting and writing Solr replies in JSON and XML form through
 * AbstractResponseFactory. They also cover RawResponseMessageBodyProvider's charset handling and
 * the list helpers in ResponseRewritingUtils. The parameterized tests run once per format: a reply
 * is parsed, its documents, header params and counts are changed, and it is written out and parsed
 * again so the reread values can be checked. Both formats carry the same content, so one set of
 * expected values serves both runs.
 */
package com.ixsadex.apollo.solr.response;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.common.base.Optional;
import com.ixsadex.apollo.rest.providers.RawResponseMessageBodyProvider;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class SolrResponsesTest {
    /**
     * Single quotes are swapped for double quotes after building the string, which keeps the Java
     * literal readable. The reply holds two docs, numFound 2 and QTime 3.
     */
    private static final String JSON = ("{'responseHeader':{'status':0,'QTime':3,'params':{'q':'*:*'}},'response':"
            + "{'numFound':2,'start':0,'docs':[{'id':'1','tags':['x','y']},{'id':'2','n':7}]}}").replace('\'', '"');
    /**
     * The same reply as JSON, plus a date field on the second doc, which is why the date check
     * below runs only for XML.
     */
    private static final String XML = "<?xml version='1.0' encoding='UTF-8'?>\n<response><lst name='responseHeader'>"
            + "<int name='status'>0</int><int name='QTime'>3</int><lst name='params'><str name='q'>*:*</str></lst></lst>"
            + "<result name='response' numFound='2' start='0'><doc><str name='id'>1</str><arr name='tags'><str>x</str>"
            + "<str>y</str></arr></doc><doc><str name='id'>2</str><int name='n'>7</int>"
            + "<date name='modified'>2026-01-02T03:04:05Z</date></doc></result></response>";
    /**
     * A grouped reply with matches 5 split into two groups; it has a responseHeader, unlike the
     * XML form.
     */
    private static final String GROUPED_JSON = ("{'responseHeader':{'QTime':1},'grouped':{'type':{'matches':5,'groups':["
            + "{'groupValue':'book','doclist':{'numFound':3,'start':0,'docs':[{'id':'b1'}]}},"
            + "{'groupValue':'film','doclist':{'numFound':2,'start':0,'docs':[{'id':'f1'}]}}]}}}").replace('\'', '"');
    /**
     * No responseHeader list here, so there is nowhere to set the total time, as the last
     * assertion of the grouped test expects.
     */
    private static final String GROUPED_XML = "<response><lst name='grouped'><lst name='type'><int name='matches'>5</int>"
            + "<arr name='groups'><lst><str name='groupValue'>book</str><result name='doclist' numFound='3' start='0'>"
            + "<doc><str name='id'>b1</str></doc></result></lst><lst><str name='groupValue'>film</str>"
            + "<result name='doclist' numFound='2' start='0'><doc><str name='id'>f1</str></doc></result></lst></arr>"
            + "</lst></lst></response>";

    @Test
    void factoryPicksTheTypeFromTheFirstCharacter() throws Exception {
        assertInstanceOf(XMLResponse.class, create(XML));
        assertInstanceOf(JSONResponse.class, create(JSON));
        // A leading space alone makes the body raw. A body that starts like XML or JSON but fails
        // to parse also falls back to RawResponse.
        assertInstanceOf(RawResponse.class, create(" " + JSON));
        assertInstanceOf(RawResponse.class, create("<response><unclosed>"));
        assertInstanceOf(RawResponse.class, create("{not json"));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void rewritesDocsHeaderParamsAndTotals(boolean xml) throws Exception {
        AbstractResponse response = create(xml ? XML : JSON);
        assertEquals(Optional.of(3L), response.getQTime());
        assertEquals(Optional.of(2L), response.getNumFound());
        List<Map<String, Object>> docs = response.getDocumentFieldValues();
        // A multi-valued field comes back as a list, in document order.
        assertEquals(Arrays.asList("x", "y"), docs.get(0).get("tags"));
        assertEquals(7, docs.get(1).get("n"));
        // The score is added to the second doc and the first is removed, so after the update one
        // doc remains, with score 1.5.
        docs.get(1).put("score", 1.5);
        docs.remove(0);
        response.updateDocumentFieldValues(docs);
        Map<String, Object> params = response.getResponseHeaderParams();
        // A multi-valued param is put in as a mutable list and must reread as the same two values.
        params.put("fq", new ArrayList<>(Arrays.asList("a:1", "b:2")));
        assertTrue(response.updateResponseHeaderParams(params));
        assertTrue(response.setTotalTime(9L));
        response.setNumFound(1L);
        // numFound and start are set independently of the docs, so the reread values are 1 and 4
        // rather than derived from the doc list.
        response.setStart(4L);
        MultivaluedMap<String, String> extra = new MultivaluedHashMap<>();
        extra.add("k", "v");
        // The map is written under a "fusion" section as "extra"; fusionPath below locates it in
        // each format.
        response.appendMultiMap("extra", extra);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        response.write(out);
        // The written bytes go back through the factory, which shows that the output keeps its
        // format and can still be parsed.
        AbstractResponse reread = create(out.toString(StandardCharsets.UTF_8));
        assertEquals(response.getClass(), reread.getClass());
        assertEquals(Optional.of(9L), reread.getTotalTime());
        assertEquals(Optional.of(1L), reread.getNumFound());
        assertEquals(Optional.of(4L), reread.getStart());
        assertEquals(Arrays.asList("a:1", "b:2"), reread.getResponseHeaderParams().get("fq"));
        assertEquals("*:*", reread.getResponseHeaderParams().get("q"));
        assertEquals(1, reread.getDocumentFieldValues().size());
        assertEquals(1.5, reread.getDocumentFieldValues().get(0).get("score"));
        if (xml) {
            assertEquals(Date.from(Instant.parse("2026-01-02T03:04:05Z")), reread.getDocumentFieldValues().get(0).get("modified"));
        }
        // XML is queried by XPath; JSON by a slash-separated key path.
        String fusionPath = xml ? "/response/lst[@name='fusion']/lst[@name='extra']/arr[@name='k']/str" : "/fusion/extra/k";
        assertEquals(Arrays.asList("v"), ((QueryableResponse) reread).iterate(fusionPath));
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void groupedRepliesCountMatches(boolean xml) throws Exception {
        AbstractResponse response = create(xml ? GROUPED_XML : GROUPED_JSON);
        assertTrue(response.isGrouped());
        // numFound of a grouped reply is the matches value, 5.
        assertEquals(Optional.of(5L), response.getNumFound());
        assertEquals(Arrays.asList("book", "film"), response.getGroupValues());
        assertEquals("f1", response.getDocumentFieldValuesForGroupValue("film").get(0).get("id"));
        assertFalse(create(xml ? XML : JSON).isGrouped());
        // only the JSON grouped reply has a response header to hold the total time
        assertEquals(!xml, response.setTotalTime(1L));
    }

    @Test
    void providerKeepsTheCharsetOfTheBody() throws Exception {
        RawResponseMessageBodyProvider provider = new RawResponseMessageBodyProvider();
        MediaType latin1 = MediaType.valueOf("text/plain; charset=ISO-8859-1");
        // The type, annotation and header arguments are not needed for this read, so they are
        // passed as null.
        WriteableResponse read = provider.readFrom(WriteableResponse.class, null, null, latin1, null,
                new ByteArrayInputStream("caf\u00e9".getBytes(StandardCharsets.ISO_8859_1)));
        // The charset is taken from the media type's charset parameter.
        assertEquals(Optional.of("ISO-8859-1"), read.getContentCharset());
        // Without a charset parameter, no charset is recorded.
        assertEquals(Optional.absent(), provider.readFrom(WriteableResponse.class, null, null, MediaType.TEXT_PLAIN_TYPE, null,
                new ByteArrayInputStream(new byte[0])).getContentCharset());

        RawResponse raw = RawResponse.create("caf\u00e9", Optional.of(MediaType.TEXT_PLAIN_TYPE), Optional.of(StandardCharsets.ISO_8859_1));
        MultivaluedMap<String, Object> headers = new MultivaluedHashMap<>();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        provider.writeTo(raw, RawResponse.class, null, null, MediaType.TEXT_PLAIN_TYPE, headers, out);
        // é takes one byte in ISO-8859-1, so "café" is 4 bytes; UTF-8 would give 5.
        assertEquals(4, out.size());
        // The provider adds the response's charset to the Content-Type header it writes.
        assertEquals("ISO-8859-1", ((MediaType) headers.getFirst("Content-Type")).getParameters().get("charset"));
    }

    private static AbstractResponse create(String body) throws Exception {
        // No charset is given and the media type is plain text, so the type has to be detected
        // from the body itself.
        return AbstractResponseFactory.createResponse(body, Optional.<Charset>absent(), Optional.of(MediaType.TEXT_PLAIN_TYPE));
    }

    @Test
    void rewritingUtilsReorderPairAndFlattenEntries() {
        LinkedHashMap<String, Integer> facets = new LinkedHashMap<>();
        facets.put("a", 1);
        facets.put("b", 2);
        // reorderEntries applies a list operation to the key order while keeping each value;
        // reversing a,b gives b,a.
        assertEquals(Arrays.asList("b", "a"),
                new ArrayList<>(ResponseRewritingUtils.reorderEntries(facets, Collections::reverse).keySet()));
        List<Object> flat = Arrays.asList("a", 1, "b", 2);
        // An alternating key/value list becomes a list of pairs, and toFlatList turns the pairs
        // back into the original order.
        List<List<Object>> nested = ResponseRewritingUtils.toNestedLists(flat);
        assertEquals(Arrays.asList(Arrays.asList("a", 1), Arrays.asList("b", 2)), nested);
        assertEquals(flat, ResponseRewritingUtils.toFlatList(nested));
    }
}
