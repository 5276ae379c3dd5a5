package com.ixsadex.apollo.solr.response;

/**
 * A response body of a kind that cannot be handled.
 */
public class UnsupportedResponseTypeException extends Exception {

  public UnsupportedResponseTypeException(String message) {
    super(message);
  }
}
