/*
 * Loads the Solr settings file into public lists, which CollectionComponent and
 * SearchClusterComponent index at construction. Unknown JSON properties are ignored at both
 * levels.
 */
package com.ixsadex.apollo.component.solr;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.common.models.Collection;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Search clusters and collections, read once from the JSON file named by the system property
 * {@value #CONFIG_PROPERTY} (default {@code <apollo.home>/conf/solr.json}). A missing file means
 * no clusters and no collections.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SolrSettings {
    private static final Logger LOG = LoggerFactory.getLogger(SolrSettings.class);

    public static final String CONFIG_PROPERTY = "apollo.solr.config";

    public List<SearchCluster> searchClusters = new ArrayList<>();
    public List<Collection> collections = new ArrayList<>();

    public static SolrSettings load() {
        // The path is the apollo.solr.config property, else <apollo.home>/conf/solr.json, else
        // <user.dir>/conf/solr.json. For example, apollo.home=/opt/apollo gives
        // /opt/apollo/conf/solr.json.
        File file = new File(System.getProperty(CONFIG_PROPERTY,
                System.getProperty("apollo.home", System.getProperty("user.dir")) + "/conf/solr.json"));
        // A directory at that path also counts as missing, since isFile is false for it.
        if (!file.isFile()) {
            LOG.warn("No Solr settings at {}; no collections are served", file);
            return new SolrSettings();
        }
        try {
            // Lists absent from the JSON keep their empty initial values.
            SolrSettings settings = new ObjectMapper().readValue(file, SolrSettings.class);
            LOG.info("Read {} search clusters and {} collections from {}",
                    settings.searchClusters.size(), settings.collections.size(), file);
            return settings;
        } catch (IOException e) {
            // A file that exists but cannot be read or parsed fails the load instead of falling
            // back to empty settings.
            throw new UncheckedIOException("Cannot read Solr settings " + file, e);
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class SearchCluster {
        public String id;
        /**
         * Solr base URL, e.g. http://localhost:8983/solr
         */
        public String solrUrl;
    }
}
