/*
 * Builds a map of the Solr settings' collections by id once, at construction, and answers lookups
 * from it. The map is never changed afterwards.
 */
package com.ixsadex.apollo.component;

import com.google.common.base.Optional;
import com.ixsadex.apollo.common.models.Collection;
import com.ixsadex.apollo.component.solr.SolrSettings;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * The collections of the Solr settings file, by id.
 */
public class CollectionComponent {
    private final Map<String, Collection> collections = new LinkedHashMap<>();

    @Inject
    public CollectionComponent(SolrSettings settings) {
        for (Collection c : settings.collections) {
            // A repeated id replaces the earlier collection but keeps the first one's position in
            // iteration order.
            collections.put(c.id, c);
        }
    }

    public Optional<Collection> getCollection(String id) {
        return Optional.fromNullable(collections.get(id));
    }

    public boolean hasCollection(String id) {
        return collections.containsKey(id);
    }

    public Iterable<Collection> getCollections() {
        return collections.values();
    }
}
