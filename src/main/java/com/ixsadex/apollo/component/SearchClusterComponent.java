/*
 * Resolves a collection id to its search cluster's Solr URL, a shared SolrClient, or a partition
 * assignment strategy. Clusters are read from SolrSettings once at construction, and collections
 * are looked up through CollectionComponent. Clients are made lazily and kept for the component's
 * lifetime.
 */
package com.ixsadex.apollo.component;

import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.solr.SolrSettings;
import com.ixsadex.apollo.partitioning.DocumentAssignmentStrategy;
import com.ixsadex.apollo.solr.client.SolrClient;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.ws.rs.client.ClientBuilder;

/**
 * The search clusters of the Solr settings file, with one SolrClient per cluster.
 */
public class SearchClusterComponent {
    private final Map<String, SolrSettings.SearchCluster> clusters = new LinkedHashMap<>();
    private final CollectionComponent collectionComponent;
    /**
     * A concurrent map, so computeIfAbsent creates at most one client per cluster id even under
     * parallel calls. Collections on the same cluster share that client.
     */
    private final Map<String, SolrClient> clients = new ConcurrentHashMap<>();

    @Inject
    public SearchClusterComponent(SolrSettings settings, CollectionComponent collectionComponent) {
        for (SolrSettings.SearchCluster cluster : settings.searchClusters) {
            clusters.put(cluster.id, cluster);
        }
        this.collectionComponent = collectionComponent;
    }

    /**
     * The Solr base URL of a search cluster, or null for an unknown one.
     */
    public String getSolrUrl(String searchClusterId) {
        SolrSettings.SearchCluster cluster = clusters.get(searchClusterId);
        return cluster == null ? null : cluster.solrUrl;
    }

    public SolrClient getSolrClientForCollection(String collectionId) {
        String clusterId = collection(collectionId).searchClusterId;
        String solrUrl = getSolrUrl(clusterId);
        // An unknown collection already fails earlier with IllegalArgumentException. This check
        // covers a collection whose cluster id has no entry in the settings.
        if (solrUrl == null) {
            throw new IllegalStateException("Search cluster '" + clusterId + "' of collection '" + collectionId + "' is not configured");
        }
        return clients.computeIfAbsent(clusterId, id -> new SolrClient(solrUrl, ClientBuilder.newClient()));
    }

    public DocumentAssignmentStrategy getDocumentAssignmentStrategy(String collectionId) {
        Collection collection = collection(collectionId);
        // Builds a fresh strategy on each call from the collection's Solr name and partition ids.
        return new DocumentAssignmentStrategy(collection.solrParams.name, collection.partitions);
    }

    private Collection collection(String collectionId) {
        return collectionComponent.getCollection(collectionId).toJavaUtil()
                .orElseThrow(() -> new IllegalArgumentException("Unknown collection '" + collectionId + "'"));
    }
}
