package com.ixsadex.fusion.connector.plugin.api.fetcher.result;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

/**
 * Reports that the fetch of an item finished; it changes no stored state.
 */
public class FetchResult implements Identifiable {

  private final String id;

  public FetchResult(String id) {
    this.id = id;
  }

  @Override
  public String getId() {
    return id;
  }
}
