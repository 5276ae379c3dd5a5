/*
 * Serves the /apps REST resource, where CRUD on apps comes from the base class and calls under an
 * app are forwarded to another internal service. Each proxy method passes a client call to
 * doProxyRequest. That method first checks the app exists and maps the path segment to a service
 * name. It then copies the request's headers and query parameters, adds an app context parameter
 * and a Via entry, and sends the call. The caller's permissions are extended with implicit ones
 * built from the collections linked to the app. Those implicit permissions are cached per (service
 * path, app ID) pair, written into a re-signed token, and set on the outgoing target's
 * authorization context.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.GenericProxyResource;
import com.ixsadex.apollo.client.LocalFusionClient;
import com.ixsadex.apollo.client.resources.AppClientResource;
import com.ixsadex.apollo.common.ServiceName;
import com.ixsadex.apollo.common.error.Errors;
import com.ixsadex.apollo.common.error.RESTError;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.common.util.StringUtils;
import com.ixsadex.apollo.component.AppComponent;
import com.ixsadex.apollo.component.FusionAppCache;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.pipeline.schema.ObjectType;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.GlobPermission;
import com.ixsadex.apollo.security.GlobPermissionSerializer;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jwt;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.inject.Inject;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.tuple.Pair;

/**
 * Combines CRUD on FusionApp items, inherited from DefaultCrudResource, with a per-app proxy whose
 * routes are declared by AppClientResource.
 */
@ServiceName("apps")
@Path("/apps")
public class AppResource extends DefaultCrudResource<FusionApp> implements AppClientResource
{
    /**
     * Example: "1.0 com.ixsadex.apollo.resources.AppResource", appended to any incoming Via
     * chain.
     */
    public static final String VIA_HEADER_VALUE = "1.0" + " " + AppResource.class.getCanonicalName();

    /**
     * Stored upper-cased because doProxyRequest upper-cases each header name before checking it,
     * so "transfer-encoding" in any case is not forwarded.
     */
    private static final List<String> HEADERS_TO_NOT_COPY = Arrays.asList("Transfer-Encoding".toUpperCase());

    private final LocalFusionClient fusionClient;
    private final LinkManager linkManager;
    /**
     * Maps the service path segment, lower-cased, to the service name given to the local client; a
     * segment that is not a key gets a 404 from getServiceName.
     */
    private final Map<String, String> pathToServiceNameMap = new HashMap<>();
    private final KeyRingProvider keyRingProvider;
    private final AppComponent appComponent;
    /**
     * Used here only to check that an app ID exists before proxying.
     */
    private final FusionAppCache fusionAppCache;

    /**
     * These three fields are injected per request by JAX-RS; the proxy path reads headers, query
     * parameters and the caller's subject from them.
     */
    @Context
    HttpHeaders httpHeaders;

    @Context
    UriInfo uriInfo;

    @Context
    AuthorizationContext authorizationContext;

    @Inject
    AppResource(
        ItemReadWriteStore<FusionApp> appStore,
        ServiceInstanceFactory serviceFactory,
        LinkManager linkManager,
        LocalFusionClient fusionClient,
        KeyRingProvider keyRingProvider,
        AppComponent appComponent,
        FusionAppCache fusionAppCache)
    {
        // The same LinkManager goes to the base class and is also kept here for the collection
        // lookups in getCollectionIdsInApp.
        super(FusionApp.class, appStore, serviceFactory, linkManager);

        this.fusionClient = fusionClient;
        this.linkManager = linkManager;
        this.keyRingProvider = keyRingProvider;
        this.appComponent = appComponent;
        this.fusionAppCache = fusionAppCache;

        // Filled once in the constructor and only read afterwards; most keys map to themselves,
        // and the rest show where a path and its service name differ.
        pathToServiceNameMap.put("collections", "collections");
        pathToServiceNameMap.put("parsers", "parsers");
        pathToServiceNameMap.put("index-pipelines", "index-pipelines");
        pathToServiceNameMap.put("query-pipelines", "query-pipelines");
        pathToServiceNameMap.put("connectors", "connectors");
        pathToServiceNameMap.put("groups", "groups");
        pathToServiceNameMap.put("webapps", "webapps-appkit");
        pathToServiceNameMap.put("spark", "spark");
        pathToServiceNameMap.put("tasks", "tasks");
        pathToServiceNameMap.put("jobs", "jobs");
        pathToServiceNameMap.put("index-stages", "index-stages");
        pathToServiceNameMap.put("query-stages", "query-stages");
        // "index" and "index-profiles" are separate paths: "index" goes to "index-profiles", while
        // "index-profiles" goes to "index-profiles-crud". The query pair below follows the same
        // pattern.
        pathToServiceNameMap.put("index", "index-profiles");
        pathToServiceNameMap.put("index-profiles", "index-profiles-crud");
        pathToServiceNameMap.put("query", "query-profiles");
        pathToServiceNameMap.put("query-profiles", "query-profiles-crud");

        pathToServiceNameMap.put("experiments", "experiments");
        pathToServiceNameMap.put("recommend", "recommend");
        pathToServiceNameMap.put("signals", "signals");
        pathToServiceNameMap.put("blobs", "blobs");
        pathToServiceNameMap.put("rules", "rules");
        pathToServiceNameMap.put("query-rewrite", "query-rewrite");
        pathToServiceNameMap.put("custom-rule-types", "custom-rule-type-crud");
    }

    @Override
    protected ObjectType doGetEntitySchema()
    {
        ObjectType schema = super.doGetEntitySchema();
        // Lets app documents carry properties beyond those declared on FusionApp.
        schema.withAdditionalProperties(true);
        return schema;
    }

    @Override
    public Response doHeadProxy(String appId, String service) throws RESTError
    {
        // The proxy overrides differ only in the client call. The callable gets the raw path
        // segment `service`, not the mapped service name, which is used only to choose the target.
        return doProxyRequest(appId, service, resource -> resource.proxyHead(service));
    }

    @Override
    public Response doHeadProxyWithPath(String appId, String service, String path) throws RESTError
    {
        return doProxyRequest(appId, service, resource -> resource.proxyHeadWithPath(service, path));
    }

    @Override
    public Response doGetProxy(String appId, String service) throws RESTError
    {
        return doProxyRequest(appId, service, resource -> resource.proxyGet(service));
    }

    @Override
    public Response doGetProxyWithPath(String appId, String service, String path) throws RESTError
    {
        return doProxyRequest(appId, service, resource -> resource.proxyGetWithPath(service, path));
    }

    @Override
    public Response doPutProxy(String appId, String service, InputStream entity) throws RESTError
    {
        // getMediaType() runs when the callable runs, so the forwarded body keeps the incoming
        // Content-Type. The entity stream is passed on unread.
        return doProxyRequest(appId, service, resource -> resource.proxyPut(service, getMediaType(), entity));
    }

    @Override
    public Response doPutProxyWithPath(String appId, String service, String path, InputStream entity) throws RESTError
    {
        return doProxyRequest(appId, service, resource -> resource.proxyPutWithPath(service, path, getMediaType(), entity));
    }

    @Override
    public Response doPostProxy(String appId, String service, InputStream entity) throws RESTError
    {
        return doProxyRequest(appId, service, resource -> resource.proxyPost(service, getMediaType(), entity));
    }

    @Override
    public Response doPostProxyWithPath(String appId, String service, String path, InputStream entity) throws RESTError
    {
        return doProxyRequest(appId, service, resource -> resource.proxyPostWithPath(service, path, getMediaType(),  entity));
    }

    @Override
    public Response doDeleteProxy(String appId, String service) throws RESTError
    {
        return doProxyRequest(appId, service, resource -> resource.proxyDelete(service));
    }

    @Override
    public Response doDeleteProxyWithPath(String appId, String service, String path) throws RESTError
    {
        return doProxyRequest(appId, service, resource -> resource.proxyDeleteWithPath(service, path));
    }

    MediaType getMediaType()
    {
        // Per JAX-RS this is null when the request has no Content-Type header.
        return httpHeaders.getMediaType();
    }

    Response doProxyRequest(String appId, String service, FusionTarget.RequestCallable<GenericProxyResource, Response> clientCall) throws RESTError
    {
        // An unknown app fails with 404 before any header, query or permission work is done.
        checkIfAppExists(appId);

        String serviceName = getServiceName(service);

        FusionTarget<GenericProxyResource> target = fusionClient.target(serviceName);
        // A header with several values is added once per value, so multi-valued headers keep all
        // their entries.
        for (Map.Entry<String, List<String>> entry : httpHeaders.getRequestHeaders().entrySet())
        {
            if (HEADERS_TO_NOT_COPY.contains(entry.getKey().toUpperCase())) continue;

            for (String v : entry.getValue())
            {
                target.header(entry.getKey(), v);
            }
        }
        // Every incoming query parameter is forwarded, repeated values included. The "context"
        // parameter is then added on top, so a client-supplied "context" is sent alongside it, not
        // replaced.
        uriInfo.getQueryParameters().forEach((k, vs) -> vs.forEach(v ->target.queryParam(k, v)));
        target.queryParam("context", FusionResource.app(appId).getSimpleName());
        // Must follow the header copy: setViaHeader removes the copied Via header and sets one
        // merged value.
        setViaHeader(target);

        Subject currentSubject = authorizationContext.getSubject();
        List<GlobPermission> newPermissions = new ArrayList<>(currentSubject.getPermissions());
        // Implicit permissions are keyed by the raw path segment, so they use the name the client
        // typed (for example "webapps"), not the mapped service name.
        newPermissions.addAll(getOrBuildImplicitPermissions(service, appId));
        rewriteAuthHeaders(authorizationContext, newPermissions, target);

        // Runs the client call against the configured target; orThrow() returns the response or
        // throws from the call's result.
        return target.get(clientCall).orThrow();
    }

    void setViaHeader(FusionTarget<GenericProxyResource> target)
    {
        // Only the first incoming Via value is kept. Example: an incoming "1.1 gw" becomes "1.1
        // gw, 1.0 com.ixsadex.apollo.resources.AppResource".
        String via = httpHeaders.getRequestHeaders().getFirst("Via");
        // With no or empty incoming Via, only this resource's own entry is sent.
        if (StringUtils.isEmpty(via))
        {
            via = VIA_HEADER_VALUE;
        }
        else
        {
            via = via + ", " + VIA_HEADER_VALUE;
        }
        target.removeHeader("Via");
        target.header("Via", via);
    }

    void checkIfAppExists(String appId) throws RESTError
    {
        if (! fusionAppCache.hasItem(appId))
        {
            // Existence comes from FusionAppCache, not from the item store behind the CRUD base
            // class.
            throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "App '" + appId + "' does not exist");
        }
    }

    String getServiceName(String servicePath) throws RESTError
    {
        // Lower-casing makes the lookup case-insensitive, so "Collections" resolves to
        // "collections"; the error message still shows the input as given.
        String serviceName = pathToServiceNameMap.get(servicePath.toLowerCase());
        if (serviceName == null)
        {
            throw new RESTError(Response.Status.NOT_FOUND, Errors.General, "Cannot access '" + servicePath + "' through the /apps endpoint");
        }
        return serviceName;
    }

    /**
     * Get the collection IDs that are in the <code>appId</code> application
     * @param appId The ID of the app to inspect
     * @return All collection IDs linked to the application
     */
    Set<String> getCollectionIdsInApp(String appId)
    {
        // Follows links transitively from the app, in their stated direction, through the link
        // cache, so collections reached through intermediate resources are included.
        Stream<Link> allAppLinks = linkManager.newLinkStreamBuilder()
                .setSubjectValue(FusionResource.app(appId))
                .setReturnTransitive(true)
                .setDirectionalLinks(true)
                .setBypassCache(false)
                .build();
        // The object side is checked before the subject side; links with no collection on either
        // side are dropped. The set removes duplicates. For example, links app→c1 and c1→x both
        // yield c1 once.
        return allAppLinks
                .map(link ->
                {
                    if (link.getObject().getType().equals(FusionResourceType.COLLECTION))
                        return link.getObject().getId();
                    if (link.getSubject().getType().equals(FusionResourceType.COLLECTION))
                        return link.getSubject().getId();
                    return null;
                })
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
    }

    /**
     * Get implicit permissions; if they are not in the cache, build and cache them
     * @param service The name of the service to access
     * @param appId The ID of the app that contains the collections
     * @return Permissions to access the collections in the app
     */
    List<GlobPermission> getOrBuildImplicitPermissions(String service, String appId)
    {
        // The pair is the cache key, so the same app reached through two different service paths
        // gets two separately built lists.
        Pair<String, String> pair = Pair.of(service, appId);
        try
        {
            return appComponent.getPermissionCache().get(pair, () -> buildImplicitPermissions(pair.getLeft(), pair.getRight()));
        }
        catch (ExecutionException e)
        {
            // Unwraps the loader's failure: a runtime exception is rethrown as is, and a checked
            // one is wrapped in RuntimeException.
            throw Throwables.propagate(e.getCause());
        }
    }

    List<GlobPermission> buildImplicitPermissions(String service, String appId)
    {
        Preconditions.checkNotNull(service, "Service name cannot be null");
        Preconditions.checkNotNull(appId, "App ID cannot be null");

        // An app with no linked collections still gets both permissions; the collection permission
        // then has only its "service" parameter.
        Collection<String> collectionIds = getCollectionIdsInApp(appId);

        List<GlobPermission> permissionList = new ArrayList<>();
        if (service.equals("index-pipelines") || service.equals("query-pipelines"))
        {
            permissionList.add(buildCollectionPermission(service, collectionIds, "/{service}/*/collections/{collection}/**"));
            permissionList.add(buildServicePermission(service, false));
        }
        else if (service.equals("recommend"))
        {
            // Here the collection ID comes right after the service, with any nested path allowed.
            permissionList.add(buildCollectionPermission(service, collectionIds, "/{service}/{collection}/**"));
            permissionList.add(buildServicePermission(service, false));
        }
        else if (service.equals("signals"))
        {
            // Signals get exactly "/{service}/{collection}" with no deeper levels.
            permissionList.add(buildCollectionPermission(service, collectionIds, "/{service}/{collection}"));
            permissionList.add(buildServicePermission(service, false));
        }
        else
        {
            // Any other service path gets full nested access to itself plus direct access to
            // "/collections/{collection}" for the app's collections.
            permissionList.add(buildServicePermission(service, true));
            permissionList.add(buildCollectionPermission(service, collectionIds, "/collections/{collection}"));
        }
        return permissionList;
    }

    /**
     * Build permissions to access <code>collectionIds</code>
     * @param collectionIds the collections that <code>serviceName</code> can access
     * @param serviceName the name of the services that is allowed to access the collections
     * @param permissionPath the path pattern the permission applies to
     * @return Permissions to access <code>collectionIds</code> in <code>serviceName</code>
     */
    GlobPermission buildCollectionPermission(String serviceName, Collection<String> collectionIds, String permissionPath)
    {
        // All seven HTTP methods are granted, so the permission is limited only by path and
        // parameters.
        GlobPermission.Builder builder = GlobPermission.newBuilder()
                .addMethod(HttpMethod.GET)
                .addMethod(HttpMethod.PUT)
                .addMethod(HttpMethod.POST)
                .addMethod(HttpMethod.DELETE)
                .addMethod(HttpMethod.HEAD)
                .addMethod(HttpMethod.OPTIONS)
                .addMethod(HttpMethod.PATCH);
        builder.setPath(permissionPath);

        // One "collection" parameter per ID but a single "service" parameter, so the path can
        // match any of the app's collections within that one service.
        collectionIds.forEach(collectionId -> builder.addParam("collection", collectionId));
        builder.addParam("service", serviceName);

        return builder.build();
    }

    /**
     * Build permissions to access endpoints in <code>serviceName</code>
     * @param serviceName the service to grant access to
     * @param doubleWildcard whether the path matches all nested levels or only one
     * @return Permissions to access the service
     */
    GlobPermission buildServicePermission(String serviceName, boolean doubleWildcard)
    {
        // Same full method set as buildCollectionPermission; only the path depth changes.
        GlobPermission.Builder builder = GlobPermission.newBuilder()
                .addMethod(HttpMethod.GET)
                .addMethod(HttpMethod.PUT)
                .addMethod(HttpMethod.POST)
                .addMethod(HttpMethod.DELETE)
                .addMethod(HttpMethod.HEAD)
                .addMethod(HttpMethod.OPTIONS)
                .addMethod(HttpMethod.PATCH);

        if (doubleWildcard)
            builder.setPath("/{service}/**");
        else
            builder.setPath("/{service}/*");

        builder.addParam("service", serviceName);

        return builder.build();
    }

    void rewriteAuthHeaders(AuthorizationContext authorizationContext, List<GlobPermission> newPermissions, FusionTarget<?> fusionTarget)
    {
        // The token is rewritten only when the request carried one; the authorization context
        // below is replaced either way.
        if (authorizationContext.hasToken())
        {
            String originalToken = authorizationContext.getToken();
            // Parsing with the signing key makes jjwt verify the signature and throw on a
            // mismatch, so an invalid token stops the proxy call here.
            Jwt jwt = Jwts.parser()
                    .setSigningKey(keyRingProvider.get().getEncodedSigningKey())
                    .parse(originalToken);

            // Keeps every original claim and replaces only "permissions" with the serialized
            // merged list.
            JwtBuilder builder = Jwts.builder().setClaims((Claims) jwt.getBody());
            List<String> permissionStrings = newPermissions.stream()
                    .map(GlobPermissionSerializer::writeToString)
                    .collect(Collectors.toList());

            builder.claim("permissions", permissionStrings);
            // Signed again with HS256 and the same key ring key, so the rewritten token checks out
            // against the key it was verified with.
            builder.signWith(SignatureAlgorithm.HS256, keyRingProvider.get().getEncodedSigningKey());

            String authToken = builder.compact();

            // Removing first stops the copied incoming token from being sent next to the new one.
            fusionTarget.removeHeader("fusion-auth-token");
            fusionTarget.header("fusion-auth-token", authToken);
        }

        // The new subject keeps the caller's user ID, roles and realm; only the permission list is
        // swapped for the merged one.
        Subject newSubject = new Subject(authorizationContext.getSubject().getUserId(),
                newPermissions,
                authorizationContext.getSubject().getRoles(),
                authorizationContext.getSubject().getRealm());

        AuthorizationContext newAuthContext = new AuthorizationContext(new RegexpAuthorizer(), newSubject);
        // Sets the widened subject on the outgoing target, with a new RegexpAuthorizer, whether or
        // not a token was present.
        fusionTarget.authContext(newAuthContext);
    }

}
