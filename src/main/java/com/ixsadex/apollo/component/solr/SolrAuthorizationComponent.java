package com.ixsadex.apollo.component.solr;

import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.rest.Util;
import com.ixsadex.apollo.security.AccessDeniedException;
import com.ixsadex.apollo.security.AuthorizationContext;

import java.net.URI;
import java.util.Locale;

import javax.inject.Inject;

/**
 * Checks the collection= and shards= parameters of a request to a collection's Solr, so that they
 * reach no further than the caller may.
 */
public class SolrAuthorizationComponent {
    private final CollectionComponent collectionComponent;
    private final SearchClusterComponent searchClusterComponent;

    @Inject
    public SolrAuthorizationComponent(CollectionComponent collectionComponent,
            SearchClusterComponent searchClusterComponent) {
        this.collectionComponent = collectionComponent;
        this.searchClusterComponent = searchClusterComponent;
    }

    /**
     * Every comma-separated name in collectionParam must be the Solr name (or a partition's Solr
     * name) of a collection on searchClusterId that the context may query. Every shards entry
     * (comma-separated, replicas separated by '|') must lie under that cluster's Solr URL. Null
     * parameters are not checked.
     */
    public void checkSolrCollectionAndShardsParams(String searchClusterId, String collectionParam,
            String shardsParam, AuthorizationContext context) throws AccessDeniedException {
        if (collectionParam != null) {
            for (String name : collectionParam.split(",")) {
                Collection collection = findBySolrName(searchClusterId, name.trim());
                if (collection == null || !context.isAuthorized(SolrProxyResource.class, "proxyRequestToSolr",
                        collection.id, "select")) {
                    throw new AccessDeniedException("collection '" + name.trim() + "' is not authorized");
                }
            }
        }
        if (shardsParam != null) {
            String solrUrl = searchClusterComponent.getSolrUrl(searchClusterId);
            String prefix = solrUrl == null ? null : hostAndPath(solrUrl);
            for (String shard : shardsParam.split("[,|]")) {
                if (prefix == null || !hostAndPath(shard.trim()).startsWith(prefix + "/")) {
                    throw new AccessDeniedException("shard '" + shard.trim() + "' is not on the collection's search cluster");
                }
            }
        }
    }

    private Collection findBySolrName(String searchClusterId, String solrName) {
        for (Collection c : collectionComponent.getCollections()) {
            if (searchClusterId.equals(c.searchClusterId) && (solrName.equals(c.solrParams.name)
                    || searchClusterComponent.getDocumentAssignmentStrategy(c.id).getPartitions(true).contains(solrName))) {
                return c;
            }
        }
        return null;
    }

    /**
     * "host:port/path" (empty when unparsable) with the host in lower case, no scheme, a default port filled in and no trailing
     * slash; shards entries usually come without a scheme.
     */
    private static String hostAndPath(String url) {
        URI uri;
        try {
            uri = URI.create(url.contains("://") ? url : "http://" + url).normalize();
        } catch (IllegalArgumentException e) {
            return "";
        }
        int port = uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
        String path = uri.getRawPath() == null ? "" : Util.stripTrailingSlash(uri.getRawPath());
        return (uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT)) + ":" + port + path;
    }
}
