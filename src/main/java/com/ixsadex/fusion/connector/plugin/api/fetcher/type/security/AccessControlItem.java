package com.ixsadex.fusion.connector.plugin.api.fetcher.type.security;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Map;

/**
 * Access control data of an item; its metadata replaces the item's stored metadata.
 */
public class AccessControlItem implements Identifiable {

  private final String id;
  private final Map<String, Object> metadata;

  public AccessControlItem(String id, Map<String, Object> metadata) {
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
