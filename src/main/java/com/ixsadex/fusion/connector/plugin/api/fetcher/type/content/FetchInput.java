package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An item to fetch. Its metadata and fields are the builder's maps copied into mutable maps.
 */
public class FetchInput implements Identifiable, Serializable {

  private final String id;
  private final String canonicalId;
  private final String parentId;
  private final String sourcePhase;
  private final String targetPhase;
  private final boolean isLeafNode;
  private final boolean isTransient;
  private final HashMap<String, Object> metadata;
  private final HashMap<String, Object> fields;

  private FetchInput(Builder builder) {
    this.id = builder.id;
    this.canonicalId = builder.canonicalId;
    this.parentId = builder.parentId;
    this.sourcePhase = builder.sourcePhase;
    this.targetPhase = builder.targetPhase;
    this.isLeafNode = builder.isLeafNode;
    this.isTransient = builder.isTransient;
    this.metadata = builder.metadata == null ? new HashMap<>() : new HashMap<>(builder.metadata);
    this.fields = builder.fields == null ? new HashMap<>() : new HashMap<>(builder.fields);
  }

  public static Builder builder(String id) {
    return new Builder(id);
  }

  @Override
  public String getId() {
    return id;
  }

  public String getCanonicalId() {
    return canonicalId;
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

  public boolean isLeafNode() {
    return isLeafNode;
  }

  public boolean isTransient() {
    return isTransient;
  }

  public Map<String, Object> getMetadata() {
    return metadata;
  }

  public Map<String, Object> getFields() {
    return fields;
  }

  public static class Builder {
    private final String id;
    private String canonicalId;
    private String parentId;
    private String sourcePhase;
    private String targetPhase;
    private boolean isLeafNode;
    private boolean isTransient;
    private Map<String, Object> metadata;
    private Map<String, Object> fields;

    private Builder(String id) {
      this.id = id;
    }

    public Builder withCanonicalId(String canonicalId) {
      this.canonicalId = canonicalId;
      return this;
    }

    public Builder withParentId(String parentId) {
      this.parentId = parentId;
      return this;
    }

    public Builder withSourcePhase(String sourcePhase) {
      this.sourcePhase = sourcePhase;
      return this;
    }

    public Builder withTargetPhase(String targetPhase) {
      this.targetPhase = targetPhase;
      return this;
    }

    public Builder withIsLeafNode(boolean isLeafNode) {
      this.isLeafNode = isLeafNode;
      return this;
    }

    public Builder withIsTransient(boolean isTransient) {
      this.isTransient = isTransient;
      return this;
    }

    public Builder withMetadata(Map<String, Object> metadata) {
      this.metadata = metadata;
      return this;
    }

    public Builder withFields(Map<String, Object> fields) {
      this.fields = fields;
      return this;
    }

    public FetchInput build() {
      return new FetchInput(this);
    }
  }
}
