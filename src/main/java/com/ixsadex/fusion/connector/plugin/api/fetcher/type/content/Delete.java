package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

/**
 * The item is gone from the source.
 */
public class Delete implements Identifiable {

  private final String id;

  public Delete(String id) {
    this.id = id;
  }

  @Override
  public String getId() {
    return id;
  }
}
