/*
 * Bundles a request's subject with the authorizer that judges it. It checks either an explicit
 * method and path, or a resource method that it finds by reflection. The reflective check rebuilds
 * the request path from the JAX-RS @Path templates and takes the method from the HTTP-method
 * annotation, then hands both to the same path check.
 */
package com.ixsadex.apollo.security;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ws.rs.Path;

/**
 * The subject of a request, the authorizer that checks its permissions, and the token it came
 * with (null for an internal caller).
 */
public class AuthorizationContext {

    /**
     * Matches a JAX-RS path placeholder, either {name} or {name: regex}, and allows one level of
     * braces inside the regex, as in {id: [a-z]{2}}.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("\\{\\s*\\w[\\w.-]*\\s*(?::[^{}]*(?:\\{[^{}]*\\}[^{}]*)*)?\\}");

    private final Authorizer authorizer;
    private final Subject subject;
    private final String token;

    /**
     * For the request-scoped proxy only.
     */
    protected AuthorizationContext() {
        this(null, null, null);
    }

    public AuthorizationContext(Authorizer authorizer, Subject subject) {
        this(authorizer, subject, null);
    }

    public AuthorizationContext(Authorizer authorizer, Subject subject, String token) {
        this.authorizer = authorizer;
        this.subject = subject;
        this.token = token;
    }

    public Subject getSubject() {
        return subject;
    }

    public boolean hasToken() {
        return token != null;
    }

    public String getToken() {
        return token;
    }

    public boolean isAuthorized(HttpMethod method, String path) {
        return authorizer.isAuthorized(subject, method, path);
    }

    /**
     * Checks the path of the named resource method (class and method @Path, placeholders filled
     * with pathParams in order) with its HTTP method.
     */
    public boolean isAuthorized(Class<?> resourceClass, String javaMethodName, String... pathParams) {
        // Takes the first public method with that name that carries an HTTP-method annotation, so
        // overloads that differ only in their parameters are not told apart.
        Method method = Arrays.stream(resourceClass.getMethods())
                .filter(m -> m.getName().equals(javaMethodName) && httpMethod(m).isPresent())
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("No resource method " + resourceClass.getName() + "." + javaMethodName));
        // Example: class @Path("/parsers") and method @Path("{id}") give "/parsers/{id}"; with the
        // path parameter "p1" the check is GET on "/parsers/p1".
        String template = pathOf(resourceClass.getAnnotation(Path.class)) + "/" + pathOf(method.getAnnotation(Path.class));
        Matcher matcher = PLACEHOLDER.matcher(template);
        StringBuffer path = new StringBuffer();
        int i = 0;
        while (matcher.find()) {
            // Placeholders are filled from left to right; a placeholder with no matching argument,
            // or a null one, becomes an empty segment.
            String value = i < pathParams.length && pathParams[i] != null ? pathParams[i] : "";
            i++;
            // quoteReplacement keeps any $ or \ in a value literal, so they are not read as group
            // references.
            matcher.appendReplacement(path, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(path);
        // Collapses the doubled slashes that the join and empty values leave behind, so
        // "/parsers//" becomes "/parsers/".
        return isAuthorized(httpMethod(method).get(), path.toString().replaceAll("/+", "/"));
    }

    private static String pathOf(Path path) {
        return path == null ? "" : path.value();
    }

    private static Optional<HttpMethod> httpMethod(Method method) {
        for (Annotation a : method.getAnnotations()) {
            javax.ws.rs.HttpMethod designator = a.annotationType().getAnnotation(javax.ws.rs.HttpMethod.class);
            if (designator != null) {
                return Optional.of(HttpMethod.valueOf(designator.value()));
            }
        }
        return Optional.empty();
    }
}
