package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.objects.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A collection: its Solr-side name, the search cluster whose Solr holds it, and its partitions.
 * The public {@code id} field is the same JSON property as Entity's id.
 */
public class Collection extends Entity {
    public String id;
    public String searchClusterId;
    public SolrParams solrParams = new SolrParams();
    /**
     * Partition ids; each one is a Solr collection named {@code <solrParams.name>_<partition id>}.
     */
    public List<String> partitions = new ArrayList<>();

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public static class SolrParams {
        /**
         * The collection's name in Solr, which may differ from the collection id.
         */
        public String name;
    }
}
