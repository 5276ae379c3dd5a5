/*
 * Records that an item id was skipped, together with the conditions that caused it. The list is
 * kept by reference, so later changes made by its owner show through getConditions().
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.List;

/**
 * The item was skipped for the given conditions.
 */
public class Skip implements Identifiable {

  private final String id;
  private final List<String> conditions;

  public Skip(String id, List<String> conditions) {
    this.id = id;
    this.conditions = conditions;
  }

  @Override
  public String getId() {
    return id;
  }

  public List<String> getConditions() {
    return conditions;
  }
}
