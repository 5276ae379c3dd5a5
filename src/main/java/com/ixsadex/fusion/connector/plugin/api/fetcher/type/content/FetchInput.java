/*
 * Describes one item to fetch and is built in a single chain. builder(id) creates the input with
 * only its id set, each with* call writes straight into that same instance, and build() returns
 * it. The builder keeps no separate copy, so calling build() twice returns the same object, and
 * setting values after build() changes the input already handed out. Booleans default to false and
 * string fields default to null.
 */
package com.ixsadex.fusion.connector.plugin.api.fetcher.type.content;

import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * An item to fetch. Its metadata and fields are copies of the builder's maps, mutable and empty
 * unless given.
 */
public class FetchInput implements Identifiable, Serializable {

  private final String id;
  private String canonicalId;
  private String parentId;
  private String sourcePhase;
  private String targetPhase;
  private boolean isLeafNode;
  private boolean isTransient;
  /**
   * This map is never null. It starts empty, and withMetadata replaces it with a new HashMap,
   * whose constructor throws NullPointerException when given a null map; the same holds for
   * fields.
   */
  private HashMap<String, Object> metadata = new HashMap<>();
  private HashMap<String, Object> fields = new HashMap<>();

  private FetchInput(String id) {
    this.id = id;
  }

  public static Builder builder(String id) {
    return new Builder(new FetchInput(id));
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

  /**
   * Fills one new input; build() hands it out.
   */
  public static class Builder {
    private final FetchInput input;

    private Builder(FetchInput input) {
      this.input = input;
    }

    public Builder withCanonicalId(String canonicalId) {
      input.canonicalId = canonicalId;
      return this;
    }

    public Builder withParentId(String parentId) {
      input.parentId = parentId;
      return this;
    }

    public Builder withSourcePhase(String sourcePhase) {
      input.sourcePhase = sourcePhase;
      return this;
    }

    public Builder withTargetPhase(String targetPhase) {
      input.targetPhase = targetPhase;
      return this;
    }

    public Builder withIsLeafNode(boolean isLeafNode) {
      input.isLeafNode = isLeafNode;
      return this;
    }

    public Builder withIsTransient(boolean isTransient) {
      input.isTransient = isTransient;
      return this;
    }

    public Builder withMetadata(Map<String, Object> metadata) {
      // Copying means later edits to the caller's map do not reach the input. The getter returns
      // this copy itself, so anyone holding the input can still change its contents.
      input.metadata = new HashMap<>(metadata);
      return this;
    }

    public Builder withFields(Map<String, Object> fields) {
      input.fields = new HashMap<>(fields);
      return this;
    }

    public FetchInput build() {
      return input;
    }
  }
}
