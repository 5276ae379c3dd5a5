/*
 * Forwards GET, POST, PUT and DELETE requests under /solr/{collection}/{path} to the Solr cluster
 * that holds the named collection. Each handler looks up the collection (404 when unknown), checks
 * the collection and shards query parameters against an authorization context, and takes the base
 * URI and Jersey client from the collection's SolrClient. It then prefixes the path with a
 * Solr-side collection or partition name and hands the request to the inherited proxy helpers.
 * Only GET and POST look at partitions: luke reads go to one partition and update posts fan out to
 * all of them.
 */
package com.ixsadex.apollo.resources;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.solr.SolrAuthorizationComponent;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.List;

import javax.inject.Inject;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SolrProxyResource proxies calls to Solr and checks authorization on these calls.
 */
@com.ixsadex.apollo.common.ServiceName("solr")
@javax.ws.rs.Path("/solr")
public class SolrProxyResource extends AbstractProxyResource {
    /**
     * Same values as the ServiceName and Path annotations on the class.
     */
    public static final String SERVICE_NAME = "solr";
    public static final String PATH = "/solr";
    /**
     * Uses getClass, so a subclass logs under its own name.
     */
    protected final Logger LOG = LoggerFactory.getLogger(getClass());

    private final SearchClusterComponent searchClusterComponent;
    private final CollectionComponent collectionComponent;
    private final SolrAuthorizationComponent solrAuthzComponent;

    /**
     * Read by the PUT and DELETE handlers for the authorization check; GET and POST take the
     * context as a method parameter.
     */
    @javax.ws.rs.core.Context
    private AuthorizationContext authorizationContext;

    @Inject
    public SolrProxyResource(
            SearchClusterComponent searchClusterComponent,
            ServiceInstanceFactory serviceInstanceFactory,
            SolrAuthorizationComponent solrAuthzComponent,
            CollectionComponent collectionComponent) {
        super(serviceInstanceFactory);
        this.searchClusterComponent = searchClusterComponent;
        this.collectionComponent = collectionComponent;
        this.solrAuthzComponent = solrAuthzComponent;
    }

    /**
     * A bare GET on /solr answers 200 with no body and does not contact Solr.
     */
    @javax.ws.rs.GET
    @javax.ws.rs.Produces(MediaType.APPLICATION_JSON)
    public Response ok(){
        return Response.status(Response.Status.OK).build();
    }

    /**
     * Rewrites {collection}/{path} to {Solr name}/{path} on the cluster's base URI and passes the
     * request URI, headers and body to proxyGetRequest.
     */
    @javax.ws.rs.Path("{collection}/{path:.*}")
    @javax.ws.rs.GET
    public Response proxyRequestToSolr(
            @javax.ws.rs.PathParam("collection") String collectionId,
            @javax.ws.rs.PathParam("path") String path,
            @javax.ws.rs.core.Context HttpHeaders headers,
            @javax.ws.rs.core.Context UriInfo uriInfo,
            @javax.ws.rs.core.Context AuthorizationContext context,
            InputStream entity
    ) throws Exception {

        // Unknown collection ids return 404 before authorization is checked or Solr is contacted.
        Optional<Collection> collection = collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Perform Solr authorization validation of collection and shards params
        solrAuthzComponent.checkSolrCollectionAndShardsParams(
                collection.get().searchClusterId,
                uriInfo.getQueryParameters().getFirst("collection"),
                uriInfo.getQueryParameters().getFirst("shards"),
                context
        );

        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri(true);
        // The Solr-side name comes from the collection's solrParams and can differ from the id in
        // the URL.
        String solrCollectionName = collection.get().solrParams.name;

        // for the luke endpoint, send the request to a single partition only
        if(path.contains("/luke")) {
            // For paths containing /luke the target is a single partition: with partitions [p0,
            // p1, p2] it is p1, the second to last; with one partition, that one; with none, the
            // collection's Solr name stays.
            DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
            List<String> partitions = das.getPartitions(true);
            if(!partitions.isEmpty()) {
                solrCollectionName = (partitions.size() > 1) ? partitions.get(partitions.size()-2) : partitions.get(0);
            }
        }

        path = solrCollectionName + "/" +path;
        return proxyGetRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path, headers, entity);
    }

    /**
     * Update posts are sent to every partition when there is more than one; any other POST goes to
     * the collection's Solr name.
     */
    @javax.ws.rs.Path("{collection}/{path:.*}")
    @javax.ws.rs.POST
    public Response proxyPostRequestToSolr(
            @javax.ws.rs.PathParam("collection") String collectionId,
            @javax.ws.rs.PathParam("path") String path,
            @javax.ws.rs.core.Context HttpHeaders headers,
            @javax.ws.rs.core.Context UriInfo uriInfo,
            @javax.ws.rs.core.Context AuthorizationContext context,
            InputStream entity
    ) throws Exception {
        Optional<Collection> collection = collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Perform Solr authorization validation of collection and shards params
        solrAuthzComponent.checkSolrCollectionAndShardsParams(
                collection.get().searchClusterId,
                uriInfo.getQueryParameters().getFirst("collection"),
                uriInfo.getQueryParameters().getFirst("shards"),
                context
        );
        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri(true);

        // for update with several partitions, send the update to all partitions
        if (path.startsWith("update")) {
            // The test is a prefix match on the path after the collection segment, so both update
            // and update/json take this branch.
            DocumentAssignmentStrategy das = searchClusterComponent.getDocumentAssignmentStrategy(collectionId);
            List<String> partitions = das.getPartitions(true);

            if(partitions.size() > 1) {
                // The request body can be read only once, so it is buffered in memory in full and
                // replayed to each partition from a new ByteArrayInputStream.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int read;
                while ((read = entity.read(buffer)) != -1) {
                    baos.write(buffer, 0, read);
                }
                byte[] inputBytes = baos.toByteArray();

                Response resp = null;
                Response errorResponse = null;

                // Partitions are called one after another, and a failure does not stop the later
                // ones. Example with three partitions where the second returns 500 and the third
                // 200: the 500 is returned. When several fail, the last failure is returned; when
                // none fail, the last partition's response is.
                for(String part : partitions) {
                    String partitionPath = part + "/" + path;

                    ByteArrayInputStream bais = new ByteArrayInputStream(inputBytes);
                    resp = proxyPostRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, partitionPath, headers, bais);
                    LOG.info("Request to partition {}/update returned response: {}", part, resp);
                    if(resp.getStatus() >= 400) {
                        errorResponse = resp;
                    }
                }
                return errorResponse != null ? errorResponse : resp;
            } else {
                // With exactly one partition the body is streamed straight to it; with none, the
                // collection's Solr name is used.
                String partitionPath = (partitions.isEmpty() ? collection.get().solrParams.name: partitions.get(0)) + "/" + path;
                return proxyPostRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, partitionPath, headers, entity);
            }
        }

        // POST paths that are not updates ignore partitions.
        path = collection.get().solrParams.name + "/"+path;
        return proxyPostRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path, headers, entity);
    }

    /**
     * Forwards to the collection's Solr name with no partition handling, checking authorization
     * with the injected context field.
     */
    @javax.ws.rs.Path("{collection}/{path:.*}")
    @javax.ws.rs.PUT
    public Response proxyPutRequestToSolr(
            @javax.ws.rs.PathParam("collection") String collectionId,
            @javax.ws.rs.PathParam("path") String path,
            @javax.ws.rs.core.Context HttpHeaders headers,
            @javax.ws.rs.core.Context UriInfo uriInfo,
            InputStream entity
    ) throws Exception {
        Optional<Collection> collection = collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Perform Solr authorization validation of collection and shards params
        solrAuthzComponent.checkSolrCollectionAndShardsParams(
                collection.get().searchClusterId,
                uriInfo.getQueryParameters().getFirst("collection"),
                uriInfo.getQueryParameters().getFirst("shards"),
                authorizationContext
        );
        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri(true);
        path = collection.get().solrParams.name + "/"+path;
        return proxyPutRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path, headers, entity);
    }

    @javax.ws.rs.Path("{collection}/{path:.*}")
    @javax.ws.rs.DELETE
    public Response proxyDeleteRequestToSolr(
            @javax.ws.rs.PathParam("collection") String collectionId,
            @javax.ws.rs.PathParam("path") String path,
            @javax.ws.rs.core.Context HttpHeaders headers,
            @javax.ws.rs.core.Context UriInfo uriInfo,
            InputStream entity
    ) throws Exception {
        Optional<Collection> collection = collectionComponent.getCollection(collectionId);
        if (!collection.isPresent()) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Perform Solr authorization validation of collection and shards params
        solrAuthzComponent.checkSolrCollectionAndShardsParams(
                collection.get().searchClusterId,
                uriInfo.getQueryParameters().getFirst("collection"),
                uriInfo.getQueryParameters().getFirst("shards"),
                authorizationContext
        );
        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionId);
        String solrUrl = solrClient.getBaseUri(true);
        path = collection.get().solrParams.name + "/"+path;
        // The DELETE helper is called without a request body.
        return proxyDeleteRequest(solrClient.getJerseyClient(), uriInfo.getRequestUri(), solrUrl, path, headers);
    }
}
