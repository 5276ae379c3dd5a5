/*
 * Carries what a fetcher reports so a crawl can resume: the item id required by Identifiable, a
 * parent id, source and target phase names, a block id and a metadata map. Every field is set once
 * in the constructor and only read afterwards.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.util.Map;

/**
 * Where a crawl can resume: the metadata is kept as the item's input metadata.
 */
public class Checkpoint implements Identifiable {

  private final String id;
  private final String parentId;
  private final String sourcePhase;
  private final String targetPhase;
  private final String blockId;
  private final Map<String, Object> metadata;

  public Checkpoint(String id, String parentId, String sourcePhase, String targetPhase, String blockId,
      Map<String, Object> metadata) {
    this.id = id;
    this.parentId = parentId;
    this.sourcePhase = sourcePhase;
    this.targetPhase = targetPhase;
    this.blockId = blockId;
    // The map is stored without a copy, so later changes by the caller show through getMetadata.
    this.metadata = metadata;
  }

  @Override
  public String getId() {
    return id;
  }

  public String getParentId() {
    return parentId;
  }

  public String getSourcePhase() {
    return sourcePhase;
  }

  public String getTargetPhase() {
    return targetPhase;
  }

  public String getBlockId() {
    return blockId;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }
}
