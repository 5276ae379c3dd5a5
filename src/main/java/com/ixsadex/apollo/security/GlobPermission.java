/*
 * Immutable permission value made of a set of HTTP methods, a path template and named lists of
 * values for the template's placeholders. Instances are built only through Builder. On build, the
 * builder copies its collections into unmodifiable ones, so later builder calls do not change a
 * permission already built. RegexpAuthorizer reads these parts to match requests, and
 * GlobPermissionSerializer turns them into strings and back.
 */
package com.ixsadex.apollo.security;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Allows its methods on the paths its template matches. In the template a {name} placeholder
 * stands for any of that name's values, "*" for part of one path segment and "**" for any depth.
 */
public class GlobPermission {

    private final Set<HttpMethod> methods;
    private final String path;
    /**
     * Values for each placeholder name, kept in insertion order; a name may hold several values,
     * and the placeholder accepts any of them.
     */
    private final Map<String, List<String>> params;

    private GlobPermission(Set<HttpMethod> methods, String path, Map<String, List<String>> params) {
        this.methods = Collections.unmodifiableSet(methods);
        this.path = path;
        this.params = Collections.unmodifiableMap(params);
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public Set<HttpMethod> getMethods() {
        return methods;
    }

    public String getPath() {
        return path;
    }

    public Map<String, List<String>> getParams() {
        return params;
    }

    public static class Builder {
        /**
         * Starts empty, so a permission built without addMethod allows no method at all.
         */
        private final Set<HttpMethod> methods = EnumSet.noneOf(HttpMethod.class);
        /**
         * A builder whose path is never set covers every path.
         */
        private String path = "/**";
        private final Map<String, List<String>> params = new LinkedHashMap<>();

        public Builder addMethod(HttpMethod method) {
            methods.add(method);
            return this;
        }

        public Builder setPath(String path) {
            this.path = path;
            return this;
        }

        public Builder addParam(String name, String value) {
            // Repeated calls with the same name add alternatives, duplicates included.
            params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            return this;
        }

        public GlobPermission build() {
            Map<String, List<String>> copy = new LinkedHashMap<>();
            params.forEach((k, v) -> copy.put(k, Collections.unmodifiableList(new ArrayList<>(v))));
            // copyOf on the EnumSet still works when no method was added, whereas copyOf on an
            // empty plain collection would throw.
            return new GlobPermission(EnumSet.copyOf(methods), path, copy);
        }
    }
}
