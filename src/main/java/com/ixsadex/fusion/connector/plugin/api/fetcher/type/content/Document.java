package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Map;

/**
 * A fetched document; its metadata is merged into the item's stored input.
 */
public class Document implements Identifiable {

  private final String id;
  private final Map<String, Object> metadata;

  public Document(String id, Map<String, Object> metadata) {
    this.id = id;
    this.metadata = metadata;
  }

  @Override
  public String getId() {
    return id;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }
}
