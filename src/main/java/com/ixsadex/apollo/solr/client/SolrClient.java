package com.ixsadex.apollo.solr.client;

import javax.ws.rs.client.Client;

/**
 * Access to one Solr: its base URI, the Jersey client used to reach it, and its search API.
 */
public class SolrClient {
    private final String baseUri;
    private final Client jerseyClient;
    private final SearchAPI searchAPI;

    public SolrClient(String baseUri, Client jerseyClient) {
        this.baseUri = baseUri.endsWith("/") ? baseUri.substring(0, baseUri.length() - 1) : baseUri;
        this.jerseyClient = jerseyClient;
        this.searchAPI = new SearchAPI(jerseyClient, this.baseUri);
    }

    public String getBaseUri(boolean withTrailingSlash) {
        return withTrailingSlash ? baseUri + "/" : baseUri;
    }

    public Client getJerseyClient() {
        return jerseyClient;
    }

    public SearchAPI getSearchAPI() {
        return searchAPI;
    }
}
