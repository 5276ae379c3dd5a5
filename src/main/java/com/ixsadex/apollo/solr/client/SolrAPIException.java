package com.ixsadex.apollo.solr.client;

/**
 * A Solr request failed: no reply, or an error status.
 */
public class SolrAPIException extends Exception {
    private final int status;

    public SolrAPIException(String message, int status) {
        super(message);
        this.status = status;
    }

    public SolrAPIException(String message, Throwable cause) {
        super(message, cause);
        this.status = -1;
    }

    /**
     * The HTTP status of Solr's reply, or -1 when there was none.
     */
    public int getStatus() {
        return status;
    }
}
