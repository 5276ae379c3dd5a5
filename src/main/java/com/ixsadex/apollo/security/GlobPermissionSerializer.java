/*
 * Converts a GlobPermission to the string form used in the permissions claim, and parses that
 * string form back.
 */
package com.ixsadex.apollo.security;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.stream.Collectors;

/**
 * Writes a permission as "GET,POST:/{service}/**?service=parsers&amp;collection=c1" (names and
 * values URL-encoded) and reads that form back.
 */
public class GlobPermissionSerializer {

    public static String writeToString(GlobPermission permission) {
        StringBuilder sb = new StringBuilder();
        // Methods come out in HttpMethod declaration order, because the stored set is an EnumSet.
        sb.append(permission.getMethods().stream().map(Enum::name).collect(Collectors.joining(",")));
        sb.append(':').append(permission.getPath());
        // Each value of a name becomes its own pair, so service=[a, b] is written as
        // "service=a&service=b", which readFromString turns back into the two values.
        String params = permission.getParams().entrySet().stream()
                .flatMap(e -> e.getValue().stream().map(v -> encode(e.getKey()) + "=" + encode(v)))
                .collect(Collectors.joining("&"));
        if (!params.isEmpty()) {
            sb.append('?').append(params);
        }
        return sb.toString();
    }

    public static GlobPermission readFromString(String value) {
        // The string is split at the first colon only, so a colon inside the path stays part of
        // the path.
        int colon = value.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Not a permission: " + value);
        }
        GlobPermission.Builder builder = GlobPermission.newBuilder();
        // Empty entries are skipped, so ":/x" yields a permission with no methods. Names are
        // trimmed and upper-cased, so " get" reads as GET, while an unknown name throws
        // IllegalArgumentException.
        for (String method : value.substring(0, colon).split(",")) {
            if (!method.isEmpty()) {
                builder.addMethod(HttpMethod.valueOf(method.trim().toUpperCase()));
            }
        }
        String rest = value.substring(colon + 1);
        int query = rest.indexOf('?');
        // The path is taken as it is, without URL decoding, while parameter names and values are
        // decoded.
        builder.setPath(query < 0 ? rest : rest.substring(0, query));
        if (query >= 0) {
            for (String pair : rest.substring(query + 1).split("&")) {
                int eq = pair.indexOf('=');
                // A pair with no '=' or with an empty name is dropped; "a=" keeps a as a name with
                // an empty value.
                if (eq > 0) {
                    builder.addParam(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
                }
            }
        }
        return builder.build();
    }

    private static String encode(String s) {
        // URLEncoder uses form encoding, so a space is written as "+" and decoded back into a
        // space.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }
}
