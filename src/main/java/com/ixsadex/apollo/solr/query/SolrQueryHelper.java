/*
 * Proxies a search to the Solr cluster that serves a given collection and turns the JSON reply
 * into a SearchAPI.SearchResponse. query() is the entry point: it fills in missing maps, checks
 * authorization against the proxy resource, forces JSON output, resolves the collection with
 * getCollection, and hands off to getResponse. getResponse builds a SearchRequest and calls the
 * static sendRequest, which picks GET or POST and can also be used on its own with any SolrClient.
 * The caller's query-parameter and header maps are changed along the way.
 */
package com.ixsadex.apollo.solr.query;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.rest.RequestParams;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.solr.client.SearchAPI;
import com.ixsadex.apollo.solr.client.SolrAPIException;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.io.IOException;

import javax.inject.Inject;
import javax.ws.rs.client.Entity;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SolrQueryHelper {
    private static final Logger log = LoggerFactory.getLogger(SolrQueryHelper.class);

    private final CollectionComponent collectionComponent;
    private final SearchClusterComponent searchClusterComponent;

    private final ObjectMapper objectMapper;


    @Inject
    public SolrQueryHelper(CollectionComponent collectionComponent,
                    SearchClusterComponent searchClusterComponent, ObjectMapper objectMapper) {
        this.collectionComponent = collectionComponent;
        this.searchClusterComponent = searchClusterComponent;
        this.objectMapper = objectMapper;
    }

    /**
     * Generates a query from the given query parameters and header and queries the target solr instance(s).
     * Returns the query result.
     */
    public SearchAPI.SearchResponse query(MultivaluedMap<String, String> queryParams,
                                MultivaluedMap<String, String> headers,
                                String collectionId, String handler, String httpMethod,
                                AuthorizationContext authorizationContext) throws AccessDeniedException, IOException, SolrAPIException {
        // Null maps become empty ones so the later putSingle calls and lookups always have a map
        // to work on.
        if (queryParams == null) {
            queryParams = new MultivaluedHashMap<>();
        }

        if (headers == null) {
            headers = new MultivaluedHashMap<>();
        }

        // Authorization is checked before the collection lookup, so an unauthorized caller gets
        // AccessDeniedException even for a collection id that does not exist.
        if (!authorizationContext.isAuthorized(SolrProxyResource.class, "proxyRequestToSolr",
            collectionId, handler)) {
            throw new AccessDeniedException("Access to Collection '" + collectionId + "' is not authorized");
        }

        // This changes the caller's map. putSingle replaces any wt value the caller supplied, since
        // the reply is read as JSON.
        queryParams.putSingle("wt", "json");
        Collection collectionObj = getCollection(collectionId);

        Response clientResponse = getResponse(queryParams, httpMethod, collectionObj, handler, headers);


        // The body is read fully as a string and bound to SearchResponse; a body that is not JSON,
        // or does not fit that type, surfaces as the IOException Jackson throws.
        return objectMapper.readValue(clientResponse.readEntity(String.class), SearchAPI.SearchResponse.class);
   }

    protected Response getResponse(MultivaluedMap<String, String> queryParams, String httpMethod, Collection collectionObj,
                                   String handler, MultivaluedMap<String, String> headers)
            throws SolrAPIException {
        // The Solr-side name comes from the collection's solrParams, while the client is looked up
        // by the collection's id, so the two identifiers may differ.
        String solrCollectionName = collectionObj.solrParams.name;
        String q = queryParams.getFirst("q");
        SolrClient solrClient = searchClusterComponent.getSolrClientForCollection(collectionObj.id);

        SearchAPI.SearchRequest searchRequest = new SearchAPI.SearchRequest(solrCollectionName, q, handler);
        // isFusionQuery is set first, then every caller parameter, including the forced wt=json
        // and q, is merged into the request's extra params.
        searchRequest.additionalParams.putSingle("isFusionQuery", "true");
        searchRequest.additionalParams.putAll(queryParams);

        log.debug("Doing search request for collection {} with query {} and params {}", collectionObj, q, queryParams);

        return sendRequest(solrClient, searchRequest, headers, httpMethod);
    }

    public static Response sendRequest(SolrClient solrClient, SearchAPI.SearchRequest searchRequest,
                                       MultivaluedMap<String, String> headers,
                                       String httpMethod)
            throws SolrAPIException {
        Response clientResponse = null;
        // A null httpMethod makes this String switch throw NullPointerException before the default
        // branch is reached.
        switch (httpMethod) {
            case "GET":
                // GET passes the headers exactly as given, which can be null when this method is
                // called directly, and sends the params with the URL.
                clientResponse =  solrClient.getSearchAPI().doGetRequestFullResponse(searchRequest.getUrl(), searchRequest.getParams(), headers, true);

                break;
            case "POST":
                if (headers == null) {
                    headers = new MultivaluedHashMap<>();
                }
                // The header map is changed in place, so a caller that reuses it will see this
                // Content-Type afterwards.
                headers.putSingle("Content-Type", MediaType.APPLICATION_FORM_URLENCODED);
                MultivaluedMap<String, String> searchParams = searchRequest.getParams();

                // For POST only lw.nodeFilter travels as a URL parameter; all params,
                // lw.nodeFilter included, go in the form-encoded body built from getParams().
                RequestParams requestParams = new RequestParams();
                if (searchParams.containsKey("lw.nodeFilter")) {
                    requestParams.put("lw.nodeFilter", searchParams.get("lw.nodeFilter"));
                }

                clientResponse =
                  solrClient.getSearchAPI().doPostRequestFullResponse(
                    searchRequest.getUrl(), requestParams, headers,
                    Entity.entity(searchRequest.getParams(), MediaType.APPLICATION_FORM_URLENCODED_TYPE), true);
                break;
            default:
                // Any other value, including lower-case get or post, is rejected, since the switch
                // compares exact strings.
                throw new IllegalStateException("The value " + httpMethod + "of variable 'httpMethod' in the context is invalid."
                        + " It should be either GET or POST.");
        }
        return clientResponse;
    }

    protected Collection getCollection(String collectionId) throws IOException {
        // Two checks with different messages: hasCollection rejects unknown ids, and the absent
        // Optional covers an id that passes that check yet yields no value; both end in
        // IllegalStateException.
        if (!collectionComponent.hasCollection(collectionId)) {
            throw new IllegalStateException("collection '" + collectionId + "' is not an existing collection");
        }

        Optional<Collection> collectionEntry = collectionComponent.getCollection(collectionId);
        if (!collectionEntry.isPresent()) {
            throw new IllegalStateException("Collection '" + collectionId + "' does not exist");
        }
        return collectionEntry.get();
    }
}
