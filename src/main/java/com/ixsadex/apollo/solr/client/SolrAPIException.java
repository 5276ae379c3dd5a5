package com.ixsadex.apollo.solr.client;

/**
 * A Solr request failed: no reply, or an error status.
 */
public class SolrAPIException extends Exception {

    public SolrAPIException(String message) {
        super(message);
    }

    public SolrAPIException(String message, Throwable cause) {
        super(message, cause);
    }
}
