package com.ixsadex.apollo.partitioning;

import java.util.ArrayList;
import java.util.List;

/**
 * The partitions of one collection. A partition's Solr collection is named
 * {@code <solrName>_<partition id>}.
 */
public class DocumentAssignmentStrategy {
    private final String solrName;
    private final List<String> partitionIds;

    public DocumentAssignmentStrategy(String solrName, List<String> partitionIds) {
        this.solrName = solrName;
        this.partitionIds = partitionIds == null ? new ArrayList<>() : new ArrayList<>(partitionIds);
    }

    /**
     * The partitions in settings order: their Solr collection names if solrNames, else their ids.
     */
    public List<String> getPartitions(boolean solrNames) {
        List<String> result = new ArrayList<>();
        for (String id : partitionIds) {
            result.add(solrNames ? solrName + "_" + id : id);
        }
        return result;
    }
}
