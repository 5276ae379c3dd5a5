/*
 * Turns a request's headers into an AuthorizationContext and produces signed tokens that this same
 * code can read back. Tokens are HS256-signed with the key ring's signing key. createToken writes
 * the subject's permissions through GlobPermissionSerializer, and buildAuthorizationContext reads
 * them back through it, so the two must agree on claim names and string form. Every context
 * returned here checks access with a RegexpAuthorizer.
 */
package com.ixsadex.apollo.rest.security;

import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.GlobPermissionSerializer;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.security.KeyRing;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;
import io.jsonwebtoken.io.Decoders;
import io.jsonwebtoken.security.Keys;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.NotAuthorizedException;
import javax.ws.rs.core.MultivaluedMap;

/**
 * Builds a request's authorization context from its fusion-auth-token header, and mints such
 * tokens. Claims: the user id as "sub", "permissions" (GlobPermissionSerializer strings),
 * "roles" and "realm".
 */
public class AuthorizationContextProvider {

    public static final String TOKEN_HEADER = "fusion-auth-token";
    public static final String INTERNAL_USER = "internal";

    /**
     * Without a token the caller is internal and may call every path with every method. A token
     * that does not verify with the key ring's signing key is refused with 401.
     */
    public static AuthorizationContext buildAuthorizationContext(KeyRingProvider keyRingProvider, MultivaluedMap<String, String> headers) {
        // getFirst takes the first value when the header is repeated; an empty value counts as no
        // token.
        String token = headers.getFirst(TOKEN_HEADER);
        if (token == null || token.isEmpty()) {
            return new AuthorizationContext(new RegexpAuthorizer(), internalSubject());
        }
        Claims claims;
        try {
            // A bad signature, a malformed token or an unsigned token all raise JwtException,
            // which is caught below.
            claims = Jwts.parserBuilder()
                    .setSigningKey(signingKey(keyRingProvider.get()))
                    .build()
                    .parseClaimsJws(token)
                    .getBody();
        } catch (JwtException | IllegalArgumentException e) {
            // The second argument becomes the WWW-Authenticate challenge of the 401 response.
            throw new NotAuthorizedException("Invalid " + TOKEN_HEADER + ": " + e.getMessage(), TOKEN_HEADER);
        }
        // Permissions are parsed only after the signature has verified; a list element that is not
        // a permission string makes readFromString throw IllegalArgumentException.
        List<GlobPermission> permissions = stringList(claims.get("permissions")).stream()
                .map(GlobPermissionSerializer::readFromString)
                .collect(Collectors.toList());
        // A missing roles or permissions claim gives an empty list; a missing realm gives null.
        Subject subject = new Subject(claims.getSubject(), permissions, stringList(claims.get("roles")), claims.get("realm", String.class));
        // The token is kept, so hasToken can tell a caller with a token from an internal one.
        return new AuthorizationContext(new RegexpAuthorizer(), subject, token);
    }

    /**
     * The token's claims read back through buildAuthorizationContext into a subject with the same
     * id, permissions, roles and realm; the issued-at time is the current time.
     */
    public static String createToken(KeyRing keyRing, Subject subject) {
        return Jwts.builder()
                .setSubject(subject.getUserId())
                .claim("permissions", subject.getPermissions().stream().map(GlobPermissionSerializer::writeToString).collect(Collectors.toList()))
                .claim("roles", subject.getRoles())
                .claim("realm", subject.getRealm())
                .setIssuedAt(new Date())
                .signWith(signingKey(keyRing), SignatureAlgorithm.HS256)
                .compact();
    }

    /**
     * Signing and verification both derive the key here, so a token verifies only under the same
     * base64 key; hmacShaKeyFor rejects keys shorter than 256 bits.
     */
    private static Key signingKey(KeyRing keyRing) {
        return Keys.hmacShaKeyFor(Decoders.BASE64.decode(keyRing.getEncodedSigningKey()));
    }

    static Subject internalSubject() {
        GlobPermission.Builder all = GlobPermission.newBuilder().setPath("/**");
        EnumSet.allOf(HttpMethod.class).forEach(all::addMethod);
        return new Subject(INTERNAL_USER, Collections.singletonList(all.build()), Collections.emptyList(), INTERNAL_USER);
    }

    /**
     * Absent or non-list claims give an empty list; each element is converted with String.valueOf,
     * so a null element becomes "null".
     */
    private static List<String> stringList(Object claim) {
        List<String> values = new ArrayList<>();
        if (claim instanceof List) {
            ((List<?>) claim).forEach(v -> values.add(String.valueOf(v)));
        }
        return values;
    }
}
