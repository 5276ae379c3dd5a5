/*
 * Tests RegexpAuthorizer's matching of request paths against GlobPermission patterns. A {name}
 * placeholder accepts only the values given for that name, * stands for exactly one segment and **
 * for any remaining depth. subjectWith grants GET and POST only. The last test goes through
 * AuthorizationContext to check a resource method by its path and HTTP method.
 */
package com.ixsadex.apollo.security;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.resources.SolrProxyResource;

import java.util.List;

import org.junit.jupiter.api.Test;

class RegexpAuthorizerTest {

    /**
     * params are name/value pairs; a repeated name adds another allowed value for that
     * placeholder.
     */
    private static Subject subjectWith(String path, String... params) {
        GlobPermission.Builder builder = GlobPermission.newBuilder().addMethod(HttpMethod.GET).addMethod(HttpMethod.POST).setPath(path);
        for (int i = 0; i < params.length; i += 2) {
            builder.addParam(params[i], params[i + 1]);
        }
        return new Subject("u", List.of(builder.build()), List.of(), "native");
    }

    private static boolean allows(Subject subject, HttpMethod method, String path) {
        // A new authorizer for each check keeps any state from carrying over between assertions.
        return new RegexpAuthorizer().isAuthorized(subject, method, path);
    }

    @Test
    void placeholdersTakeAnyOfTheirValues() {
        Subject subject = subjectWith("/{service}/{collection}", "service", "signals", "collection", "c1", "collection", "c.2");
        assertTrue(allows(subject, HttpMethod.GET, "/signals/c1"));
        // A trailing slash is accepted. The dot in "c.2" is matched literally, so "cx2" fails
        // below.
        assertTrue(allows(subject, HttpMethod.GET, "/signals/c.2/"));
        assertFalse(allows(subject, HttpMethod.GET, "/signals/cx2"));
        // A fixed two-segment pattern does not match a third segment.
        assertFalse(allows(subject, HttpMethod.GET, "/signals/c1/x"));
        assertFalse(allows(subject, HttpMethod.DELETE, "/signals/c1"));
        // The collection placeholder has no values, so it matches nothing.
        assertFalse(allows(subjectWith("/{service}/{collection}", "service", "signals"), HttpMethod.GET, "/signals/c1"));
    }

    @Test
    void oneStarIsOneSegmentAndTwoAreAnyDepth() {
        Subject one = subjectWith("/recommend/*");
        assertTrue(allows(one, HttpMethod.GET, "/recommend/x"));
        assertFalse(allows(one, HttpMethod.GET, "/recommend/x/y"));

        Subject any = subjectWith("/{service}/*/collections/{collection}/**", "service", "query-pipelines", "collection", "c1");
        // ** also matches zero further segments, so the path may end right after c1.
        assertTrue(allows(any, HttpMethod.POST, "/query-pipelines/p/collections/c1"));
        assertTrue(allows(any, HttpMethod.POST, "/query-pipelines/p/collections/c1/select/more"));
        assertFalse(allows(any, HttpMethod.POST, "/query-pipelines/p/collections/c2/select"));
        // * covers one segment only, so the two segments "p/q" fail.
        assertFalse(allows(any, HttpMethod.POST, "/query-pipelines/p/q/collections/c1"));
    }

    @Test
    void aResourceMethodIsCheckedByItsPathAndHttpMethod() {
        Subject subject = subjectWith("/solr/{collection}/**", "collection", "c1");
        AuthorizationContext context = new AuthorizationContext(new RegexpAuthorizer(), subject);
        // "c1" and "select" fill the path parameters of the resource method, which is then checked
        // against the permission.
        assertTrue(context.isAuthorized(SolrProxyResource.class, "proxyRequestToSolr", "c1", "select"));
        assertFalse(context.isAuthorized(SolrProxyResource.class, "proxyRequestToSolr", "c2", "select"));
    }
}
