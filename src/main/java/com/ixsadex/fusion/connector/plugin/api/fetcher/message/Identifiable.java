package com.ixsadex.fusion.connector.plugin.api.fetcher.message;

/**
 * A message a fetcher sends about one item, identified by the item's id.
 */
public interface Identifiable {

  String getId();
}
