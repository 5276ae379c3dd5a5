/*
 * Tests that AuthorizationContextProvider turns the token header of a request into an
 * AuthorizationContext. With no header, every method on every path is allowed. A token made by
 * createToken from a Subject gives back that subject's id, roles, realm and permissions. The last
 * test checks that GlobPermissionSerializer writes a permission as the same string it read. Tokens
 * are created and read with the same KeyRingProvider instance, held per test instance.
 */
package com.ixsadex.apollo.rest.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.GlobPermissionSerializer;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.Subject;

import java.util.List;

import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.junit.jupiter.api.Test;

class AuthorizationContextProviderTest {

    private final KeyRingProvider keyRingProvider = new KeyRingProvider();

    private static MultivaluedMap<String, String> headers(String token) {
        MultivaluedMap<String, String> headers = new MultivaluedHashMap<>();
        // A null token leaves the map empty, which models a request without the header rather than
        // one with an empty value.
        if (token != null) {
            headers.add(AuthorizationContextProvider.TOKEN_HEADER, token);
        }
        return headers;
    }

    @Test
    void withoutATokenTheInternalCallerMayCallEverything() throws Exception {
        AuthorizationContext context = AuthorizationContextProvider.buildAuthorizationContext(keyRingProvider, headers(null));
        assertFalse(context.hasToken());
        // Every HttpMethod value is tried against an arbitrary deep path.
        for (HttpMethod method : HttpMethod.values()) {
            assertTrue(context.isAuthorized(method, "/any/path/at/all"));
        }
    }

    @Test
    void theTokensClaimsGiveTheSubject() throws Exception {
        GlobPermission permission = GlobPermission.newBuilder().addMethod(HttpMethod.GET)
                .setPath("/solr/{collection}/**").addParam("collection", "a&b=c").build();
        Subject subject = new Subject("u1", List.of(permission), List.of("admin", "user"), "native");
        String token = AuthorizationContextProvider.createToken(keyRingProvider.get(), subject);

        AuthorizationContext context = AuthorizationContextProvider.buildAuthorizationContext(keyRingProvider, headers(token));
        assertEquals(token, context.getToken());
        assertEquals("u1", context.getSubject().getUserId());
        assertEquals(List.of("admin", "user"), context.getSubject().getRoles());
        assertEquals("native", context.getSubject().getRealm());
        // The permissions are compared through writeToString, so the test depends on the string
        // form rather than on GlobPermission equality.
        assertEquals(GlobPermissionSerializer.writeToString(permission),
                GlobPermissionSerializer.writeToString(context.getSubject().getPermissions().get(0)));
        // The placeholder matches its value literally, and both the method and the collection must
        // match: POST fails and so does "other".
        assertTrue(context.isAuthorized(HttpMethod.GET, "/solr/a&b=c/select"));
        assertFalse(context.isAuthorized(HttpMethod.POST, "/solr/a&b=c/select"));
        assertFalse(context.isAuthorized(HttpMethod.GET, "/solr/other/select"));
    }

    @Test
    void aPermissionReadsBackFromItsString() {
        // The format is comma-separated methods, a colon, the path, then query params. "+" decodes
        // to a space and a repeated key keeps its values in order. Writing reproduces the exact
        // string, "+" included.
        String written = "GET,DELETE:/{service}/*?service=query-pipelines&collection=c+1&collection=c2";
        GlobPermission permission = GlobPermissionSerializer.readFromString(written);
        assertEquals(List.of("c 1", "c2"), permission.getParams().get("collection"));
        assertEquals(written, GlobPermissionSerializer.writeToString(permission));
    }
}
