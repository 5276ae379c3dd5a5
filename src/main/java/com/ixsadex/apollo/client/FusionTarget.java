/*
 * Runs one call on a JAX-RS client interface R and turns both results and failures into
 * FusionValueResponse values. A caller chains queryParam, header, removeHeader and authContext on
 * this mutable object, then calls get or run. Each get builds a fresh proxy from the state at that
 * moment, so later changes only affect later calls. newProxy puts a dynamic proxy over Jersey's
 * WebResourceFactory proxy: it hands most methods to that proxy and sends the rest itself in
 * invokeDirectly. failure maps each kind of exception to a status and a RESTError.
 */
package com.ixsadex.apollo.client;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.reflect.TypeToken;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.rest.Util;
import com.ixsadex.apollo.rest.security.AuthorizationContextProvider;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.KeyRing;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.TypeVariable;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.ws.rs.Consumes;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.ProcessingException;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.client.WebTarget;
import javax.ws.rs.core.Form;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.client.proxy.WebResourceFactory;
import org.glassfish.jersey.internal.util.collection.StringKeyIgnoreCaseMultivaluedMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One request to a client resource: query params, headers and an auth context are collected,
 * then get or run calls a method of a proxy of the resource. A failed call (a non-2xx status, a
 * RESTError thrown by the callable, a connection failure) gives an unsuccessful response rather
 * than an exception.
 */
public class FusionTarget<R> {

    /**
     * Only exceptions that are neither RESTError nor WebApplicationException are logged.
     */
    private static final Logger LOG = LoggerFactory.getLogger(FusionTarget.class);
    /**
     * Used only to read JSON error bodies in failure.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final Class<R> resourceClass;
    private final WebTarget base;
    /**
     * Read only when base is null, as the 503 error's message.
     */
    private final String unavailableMessage;
    private final KeyRing keyRing;
    /**
     * Keys ignore case, so "Content-Type" and "content-type" collect in one entry, and the
     * token-header check in newProxy matches either spelling.
     */
    private final MultivaluedMap<String, Object> headers = new StringKeyIgnoreCaseMultivaluedMap<>();
    /**
     * A list of entries keeps the order and any duplicates: a name given twice is sent twice.
     */
    private final List<Map.Entry<String, Object>> queryParams = new ArrayList<>();
    /**
     * When this is null, no token header is added.
     */
    private AuthorizationContext authContext;

    /**
     * A null base gives a target whose calls fail with 503 and unavailableMessage.
     */
    public FusionTarget(Class<R> resourceClass, WebTarget base, String unavailableMessage, KeyRing keyRing) {
        this.resourceClass = resourceClass;
        this.base = base;
        this.unavailableMessage = unavailableMessage;
        this.keyRing = keyRing;
    }

    public FusionTarget<R> queryParam(String name, Object value) {
        // A null value is dropped, so queryParam("rows", null) leaves the URL unchanged.
        if (value != null) {
            queryParams.add(new AbstractMap.SimpleEntry<>(name, value));
        }
        return this;
    }

    /**
     * Appends a value; earlier values of the header are kept.
     */
    public FusionTarget<R> header(String name, Object value) {
        headers.add(name, value);
        return this;
    }

    public FusionTarget<R> removeHeader(String name) {
        headers.remove(name);
        return this;
    }

    /**
     * Without a fusion-auth-token header the request carries a token signed for this context's
     * subject.
     */
    public FusionTarget<R> authContext(AuthorizationContext authContext) {
        this.authContext = authContext;
        return this;
    }

    /**
     * The status is taken from the returned value when it is a Response, and is OK otherwise;
     * thrown exceptions go through failure.
     */
    public <T> FusionValueResponse<T> get(RequestCallable<R, T> callable) {
        // No request is made: the result is 503 with a RESTError carrying unavailableMessage.
        if (base == null) {
            return new FusionValueResponse<>(Response.Status.SERVICE_UNAVAILABLE, null,
                    new RESTError(Response.Status.SERVICE_UNAVAILABLE, Errors.General, unavailableMessage));
        }
        try {
            T value = callable.call(newProxy());
            // A Response returned with 404 gives NOT_FOUND, with the value set and no error. A
            // code that Response.Status has no constant for yields a null status.
            Response.Status status = value instanceof Response
                    ? Response.Status.fromStatusCode(((Response) value).getStatus())
                    : Response.Status.OK;
            return new FusionValueResponse<>(status, value, null);
        } catch (Exception e) {
            return failure(e);
        }
    }

    /**
     * Adapts a void call to get, so the value of the response is always null.
     */
    public FusionResponse run(RequestRunnable<R> runnable) {
        return get(resource -> {
            runnable.run(resource);
            return null;
        });
    }

    @SuppressWarnings("unchecked")
    private R newProxy() {
        // WebTarget.queryParam returns a new target, so the reassignment in the loop is what adds
        // each parameter.
        WebTarget target = base;
        for (Map.Entry<String, Object> param : queryParams) {
            // Braces would be read as URI template variables.
            target = target.queryParam(param.getKey(), String.valueOf(param.getValue()).replace("{", "%7B").replace("}", "%7D"));
        }
        // The headers are copied so that the proxy no longer follows later header and removeHeader
        // calls on this target.
        MultivaluedMap<String, Object> requestHeaders = new StringKeyIgnoreCaseMultivaluedMap<>();
        headers.forEach(requestHeaders::addAll);
        // The check is made on the caller's headers, so a token the caller set through header() is
        // kept and no second token is added.
        if (authContext != null && !headers.containsKey(AuthorizationContextProvider.TOKEN_HEADER)) {
            requestHeaders.add(AuthorizationContextProvider.TOKEN_HEADER, AuthorizationContextProvider.createToken(keyRing, authContext.getSubject()));
        }
        // The factory proxy gets the copied headers, no cookies and an empty form; it applies the
        // class-level @Path itself.
        R proxy = WebResourceFactory.newResource(resourceClass, target, false, requestHeaders, Collections.emptyList(), new Form());
        // For direct calls the class-level @Path is added here, such as "apps" for
        // AppClientResource.
        WebTarget resourceTarget = withPath(target, resourceClass.getAnnotation(Path.class));
        return (R) Proxy.newProxyInstance(resourceClass.getClassLoader(), new Class<?>[] {resourceClass}, (self, method, args) -> {
            Path path = method.getAnnotation(Path.class);
            // CrudClientResource.getEntity returns T, and GenericProxyResource.proxyGetWithPath
            // has the path "{service}/{path:.*}" with a ':'. Both go to invokeDirectly, while a
            // method like proxyGet goes to the factory proxy.
            if (!(method.getGenericReturnType() instanceof TypeVariable) && (path == null || !path.value().contains(":"))) {
                try {
                    return method.invoke(proxy, args);
                } catch (InvocationTargetException e) {
                    // The cause is rethrown so that get and failure see the RESTError or
                    // WebApplicationException itself, not the reflection wrapper.
                    throw e.getCause();
                }
            }
            return invokeDirectly(resourceTarget, requestHeaders, method, path, args);
        });
    }

    /**
     * Sends what WebResourceFactory cannot: a method returning a type variable (the CRUD methods
     * a client interface inherits), resolved against the client interface, and a path parameter
     * declared with a regular expression such as {path:.*}, whose slashes are kept.
     */
    private Object invokeDirectly(WebTarget target, MultivaluedMap<String, Object> requestHeaders, Method method, Path path, Object[] args) {
        WebTarget t = withPath(target, path);
        // This is a fresh copy per call, so a @HeaderParam value added below does not remain in
        // requestHeaders for later calls on the same proxy.
        MultivaluedMap<String, Object> h = new StringKeyIgnoreCaseMultivaluedMap<>();
        requestHeaders.forEach(h::addAll);
        Object entity = null;
        Annotation[][] annotations = method.getParameterAnnotations();
        for (int i = 0; i < annotations.length; i++) {
            // Only the first annotation of each parameter is looked at. A parameter without
            // annotations is the body, and if there are several, the last one wins.
            Annotation a = annotations[i].length == 0 ? null : annotations[i][0];
            if (a instanceof PathParam) {
                String name = ((PathParam) a).value();
                // Slashes are encoded only for plain parameters. "a/b" under {path:.*} is sent as
                // a/b, while "a/b" under {id} becomes a%2Fb.
                t = t.resolveTemplate(name, args[i], !path.value().contains("{" + name + ":"));
            } else if (a instanceof QueryParam && args[i] != null) {
                // A null query or header argument is left out of the request.
                t = t.queryParam(((QueryParam) a).value(), args[i]);
            } else if (a instanceof HeaderParam && args[i] != null) {
                h.add(((HeaderParam) a).value(), args[i].toString());
            } else if (a == null) {
                entity = args[i];
            }
        }
        // Takes the first method annotation that is itself annotated with @HttpMethod, such as
        // @GET, and uses its value as the HTTP method.
        String httpMethod = Arrays.stream(method.getAnnotations())
                .map(a -> a.annotationType().getAnnotation(javax.ws.rs.HttpMethod.class))
                .filter(Objects::nonNull).findFirst().map(javax.ws.rs.HttpMethod::value)
                .orElseThrow(() -> new UnsupportedOperationException("Not a resource method: " + method));
        Produces produces = method.getAnnotation(Produces.class);
        // @Produces sets the Accept header; without it the request states no accepted type.
        Invocation.Builder builder = (produces == null ? t.request() : t.request(produces.value())).headers(h);
        // TypeToken resolves the return type against the client interface: for AppClientResource,
        // getEntity's T becomes FusionApp, which is the type the response body is read into.
        GenericType<?> type = new GenericType<>(TypeToken.of(resourceClass).resolveType(method.getGenericReturnType()).getType());
        // A null body argument is sent the same as no body at all.
        if (entity == null) {
            return builder.method(httpMethod, type);
        }
        Consumes consumes = method.getAnnotation(Consumes.class);
        Object contentType = h.getFirst(HttpHeaders.CONTENT_TYPE);
        // The content type comes from a Content-Type header (set through header() or a
        // @HeaderParam) first, then from the first @Consumes value, then application/octet-stream.
        // AppClientResource.doPutProxyWithPath with no such header therefore sends octet-stream.
        return builder.method(httpMethod, Entity.entity(entity, contentType != null ? contentType.toString()
                : consumes != null ? consumes.value()[0] : MediaType.APPLICATION_OCTET_STREAM), type);
    }

    private static WebTarget withPath(WebTarget target, Path path) {
        // WebTarget.path appends the value below the current path, and a null @Path leaves the
        // target as it is.
        return path == null ? target : target.path(path.value());
    }

    private <T> FusionValueResponse<T> failure(Exception e) {
        // A RESTError thrown by the callable or by the interface method keeps its own status.
        if (e instanceof RESTError) {
            RESTError error = (RESTError) e;
            return new FusionValueResponse<>(error.getStatus(), null, error);
        }
        if (e instanceof WebApplicationException) {
            Response response = ((WebApplicationException) e).getResponse();
            Response.Status status = Response.Status.fromStatusCode(response.getStatus());
            // Only a JSON body is parsed into a RESTError. If it is not JSON, or parsing gives
            // null, a general error with the exception's message is used instead.
            RESTError error = MediaType.APPLICATION_JSON_TYPE.isCompatible(response.getMediaType())
                    ? Util.responseToRESTError(response, MAPPER) : null;
            if (error == null) {
                // When the code has no Response.Status constant, the RESTError gets 500 while the
                // response keeps the null status.
                error = new RESTError(status == null ? Response.Status.INTERNAL_SERVER_ERROR : status, Errors.General, e.getMessage());
            }
            return new FusionValueResponse<>(status, null, error);
        }
        // A ProcessingException, which the client throws for failures such as a refused
        // connection, gives 503; any other exception gives 500.
        Response.Status status = e instanceof ProcessingException ? Response.Status.SERVICE_UNAVAILABLE : Response.Status.INTERNAL_SERVER_ERROR;
        LOG.warn("{} call failed", resourceClass.getSimpleName(), e);
        return new FusionValueResponse<>(status, null, new RESTError(status, Errors.General, e));
    }

    /**
     * The call may throw any checked exception, because get catches Exception and turns it into a
     * response.
     */
    @FunctionalInterface
    public interface RequestCallable<R, T> {
        T call(R resource) throws Exception;
    }

    @FunctionalInterface
    public interface RequestRunnable<R> {
        void run(R resource) throws Exception;
    }
}
