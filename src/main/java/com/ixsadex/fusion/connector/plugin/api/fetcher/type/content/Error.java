/*
 * Immutable result that pairs an item id with the message of its failed fetch. Both values are
 * stored exactly as given, nulls included.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

/**
 * Fetching the item failed with the given message.
 */
public class Error implements Identifiable {

  private final String id;
  private final String error;

  public Error(String id, String error) {
    this.id = id;
    this.error = error;
  }

  @Override
  public String getId() {
    return id;
  }

  public String getError() {
    return error;
  }
}
