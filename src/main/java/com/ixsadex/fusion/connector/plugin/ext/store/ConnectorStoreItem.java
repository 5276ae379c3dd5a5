/*
 * Keeps the stored record of one fetched item within a job and moves it from state to state as
 * connector messages arrive. An item is created in one of three ways: from an id and job id, by
 * copying an earlier item into a new job, or through the Builder. After that, the
 * updateState(Identifiable) entry point picks the overload that matches the message's runtime
 * type. Each overload records that type's simple class name as the state and then changes the
 * FetchInput, the error and skip condition lists, the phase and the block id in its own way.
 */
package com.ixsadex.fusion.connector.plugin.ext.store;

import com.google.common.collect.Lists;
import com.ixsadex.fusion.connector.plugin.api.fetcher.message.Identifiable;
import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;

import java.io.Serializable;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Serializable, so every field type held here must also serialize for the item to be stored;
 * FetchInput and the condition lists are included in that.
 */
public class ConnectorStoreItem implements Serializable {
    public String id;
    public String jobId;
    public String blockId;
    public String state;
    public String targetPhase;
    public boolean isTransient;
    public boolean isLeafNode;
    public Long createdAt;
    public Long modifiedAt;
    public FetchInput fetchInput;
    /**
     * Starts empty. The copy constructor and some of the updateState overloads may replace it, and
     * the Error and Skip updates swap in new lists.
     */
    List<String> errorConditions = Lists.newArrayList();
    List<String> skipConditions = Lists.newArrayList();

    /**
     * Sets createdAt to the current epoch milliseconds. All other fields keep their defaults, so
     * state, fetchInput and modifiedAt are null.
     */
    public ConnectorStoreItem(String id, String jobId) {
        this.id = id;
        this.jobId = jobId;
        this.createdAt = Instant.now().toEpochMilli();
    }

    /**
     * Moves an existing item into another job and stamps modifiedAt while keeping the original
     * createdAt. state is not carried over and starts null. The two condition lists are the same
     * list objects as in oldValue, so clearing one here also clears it in oldValue.
     */
    public ConnectorStoreItem(ConnectorStoreItem oldValue, String jobId) {
        this.id = oldValue.id;
        this.jobId = jobId;
        this.modifiedAt = Instant.now().toEpochMilli();
        this.targetPhase = oldValue.targetPhase;
        this.skipConditions = oldValue.skipConditions;
        this.errorConditions = oldValue.errorConditions;
        this.createdAt = oldValue.createdAt;
        this.fetchInput = oldValue.fetchInput;
        this.blockId = oldValue.blockId;
        this.isTransient = oldValue.isTransient;
        this.isLeafNode = oldValue.isLeafNode;
    }

    /**
     * createdAt is always the build time and modifiedAt stays null. The condition lists start
     * empty unless the builder set them.
     */
    protected ConnectorStoreItem(Builder builder) {
        this.id = builder.id;
        this.jobId = builder.jobId;
        this.blockId = builder.blockId;
        this.state = builder.state;
        this.targetPhase = builder.targetPhase;
        this.isTransient = builder.isTransient;
        this.createdAt = Instant.now().toEpochMilli();
        this.fetchInput = builder.fetchInput;
        this.errorConditions = builder.errorConditions == null ? Lists.newArrayList() : builder.errorConditions;
        this.skipConditions = builder.skipConditions == null ? Lists.newArrayList() : builder.skipConditions;
        this.isLeafNode = builder.isLeafNode;
    }

    public String getId() {
        return id;
    }

    public String getJobId() {
        return jobId;
    }

    public Long getModifiedAt() {
        return modifiedAt;
    }

    public Long getCreatedAt() {
        return createdAt;
    }

    public List<String> getSkipConditions() {
        return skipConditions;
    }

    public List<String> getErrorConditions() {
        return errorConditions;
    }

    public FetchInput getFetchInput() {
        return fetchInput;
    }

    public String getState() {
        return state;
    }

    public String getBlockId() {
        return blockId;
    }

    /**
     * Makes the given input the item's current input, taking its target phase and its transient
     * and leaf flags. blockId is reset to the empty string, so a block assigned earlier is
     * dropped.
     */
    public void updateState(final FetchInput newFetchInput) {
        targetPhase = newFetchInput.getTargetPhase();
        state = newFetchInput.getClass().getSimpleName();
        fetchInput = newFetchInput;
        blockId = "";
        isTransient = newFetchInput.isTransient();
        isLeafNode = newFetchInput.isLeafNode();
    }

    /**
     * Leaves exactly one error record by replacing the error list with a new list built from
     * error.getError(). The skip conditions are cleared in place.
     */
    public void updateState(final Error error) {
        this.state = error.getClass().getSimpleName();
        this.skipConditions.clear();
        this.errorConditions = Lists.newArrayList(error.getError());
    }

    /**
     * Replaces only the skip conditions with a new list. Error conditions and fetchInput are left
     * as they were.
     */
    public void updateState(final Skip skip) {
        this.state = skip.getClass().getSimpleName();
        this.skipConditions = Lists.newArrayList(skip.getConditions());
    }

    public void updateState(final Checkpoint checkpoint) {
        // Null values are removed before the metadata is used as the FetchInput metadata, and in
        // the else branch also as its fields.
        final Map<String, Object> metadataWithoutNulls = withoutNulls(checkpoint.getMetadata());

        // If an input already exists, it is rebuilt so that only its metadata changes. Id,
        // canonical id, fields, parent id, both phases and the leaf flag are copied. The transient
        // flag is not passed to this builder. targetPhase and blockId on the item stay unchanged
        // in this branch.
        if (fetchInput != null) {
            fetchInput = FetchInput.builder(fetchInput.getId())
                    .withCanonicalId(fetchInput.getCanonicalId())
                    .withMetadata(metadataWithoutNulls)
                    .withFields(fetchInput.getFields())
                    .withParentId(fetchInput.getParentId())
                    .withTargetPhase(fetchInput.getTargetPhase())
                    .withSourcePhase(fetchInput.getSourcePhase())
                    .withIsLeafNode(fetchInput.isLeafNode())
                    .build();
        } else {
            // With no input yet, one is made from the checkpoint itself. The cleaned metadata
            // serves as both metadata and fields, and the item takes its target phase and block id
            // from the checkpoint.
            fetchInput = FetchInput.builder(checkpoint.getId())
                    .withMetadata(metadataWithoutNulls)
                    .withFields(metadataWithoutNulls)
                    .withParentId(checkpoint.getParentId())
                    .withTargetPhase(checkpoint.getTargetPhase())
                    .withSourcePhase(checkpoint.getSourcePhase())
                    .build();
            targetPhase = checkpoint.getTargetPhase();
            blockId = checkpoint.getBlockId();
        }

        this.state = checkpoint.getClass().getSimpleName();
    }

    public void updateState(final Document document) {
        final Map<String, Object> metadataWithoutNulls = withoutNulls(document.getMetadata());
        // Merges into the existing metadata map in place, so keys that are not in the document
        // survive. Expects fetchInput to be set; after a Delete it is null and this line throws
        // NullPointerException.
        fetchInput.getMetadata().putAll(metadataWithoutNulls);
        this.state = document.getClass().getSimpleName();
        // A document marks success, so any earlier error and skip conditions are cleared in place.
        this.errorConditions.clear();
        this.skipConditions.clear();
    }

    public void updateState(final Delete delete) {
        this.state = delete.getClass().getSimpleName();
        // Drops the input entirely. Later Document or AccessControlItem updates on this item
        // dereference fetchInput and would then fail.
        this.fetchInput = null;
        this.errorConditions.clear();
        this.skipConditions.clear();
    }

    public void updateState(final FetchResult fetchResult) {
        // do nothing
    }

    /**
     * state is assigned before the rebuild, so it has already changed if fetchInput is null and
     * the rebuild throws. The rebuilt input replaces metadata and keeps id, canonical id, parent,
     * phases and the transient flag. Fields and the leaf flag are not passed to the builder.
     */
    public void updateState(final AccessControlItem item) {
        state = item.getClass().getSimpleName();
        final Map<String, Object> metadataWithoutNulls = withoutNulls(item.getMetadata());
        fetchInput = FetchInput.builder(fetchInput.getId())
                .withCanonicalId(fetchInput.getCanonicalId())
                .withMetadata(metadataWithoutNulls)
                .withParentId(fetchInput.getParentId())
                .withTargetPhase(fetchInput.getTargetPhase())
                .withSourcePhase(fetchInput.getSourcePhase())
                .withIsTransient(fetchInput.isTransient())
                .build();
    }

    /**
     * The instanceof checks run in this order and the first match wins. A message that matches
     * none of them throws a RuntimeException naming it. FetchResult is accepted but changes
     * nothing.
     */
    public void updateState(final Identifiable msg) {
        if (msg instanceof FetchInput) {
            updateState((FetchInput) msg);
        } else if (msg instanceof Error) {
            updateState((Error) msg);
        } else if (msg instanceof Skip) {
            updateState((Skip) msg);
        } else if (msg instanceof Delete) {
            updateState((Delete) msg);
        } else if (msg instanceof Document) {
            updateState((Document) msg);
        } else if (msg instanceof Checkpoint) {
            updateState((Checkpoint) msg);
        } else if (msg instanceof FetchResult) {
            updateState((FetchResult) msg);
        } else if (msg instanceof AccessControlItem) {
            updateState((AccessControlItem) msg);
        } else {
            throw new RuntimeException(String.format("Unknown type: %s", msg));
        }
    }

    // remove the extra nulls
    private static Map<String, Object> withoutNulls(final Map<String, Object> metadata) {
        // The filter must come before Collectors.toMap, which throws NullPointerException on a
        // null value. For example, {a=1, b=null} becomes {a=1}. A null metadata map throws here.
        return metadata.entrySet().stream()
                .filter(e -> e.getValue() != null)
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    public static Builder builder(String id) {
        return new Builder(id);
    }

    /**
     * Fields that are never set stay null or false. The built item's constructor then turns null
     * condition lists into empty ones.
     */
    public static class Builder {
        private String id;
        private String jobId;
        private String blockId;
        private String state;
        private String targetPhase;
        private boolean isTransient;
        private FetchInput fetchInput;
        private List<String> errorConditions;
        private List<String> skipConditions;
        private boolean isLeafNode;

        public Builder(String id) {
            this.id = id;
        }

        public Builder withJobId(String jobId) {
            this.jobId = jobId;
            return this;
        }

        public Builder withBlockId(String blockId) {
            this.blockId = blockId;
            return this;
        }

        public Builder withState(String state) {
            this.state = state;
            return this;
        }

        public Builder withTargetPhase(String targetPhase) {
            this.targetPhase = targetPhase;
            return this;
        }

        public Builder withIsTransient(boolean isTransient) {
            this.isTransient = isTransient;
            return this;
        }

        public Builder withIsLeafNode(boolean isLeafNode) {
            this.isLeafNode = isLeafNode;
            return this;
        }

        public Builder withFetchInput(FetchInput fetchInput) {
            this.fetchInput = fetchInput;
            return this;
        }

        public Builder withErrorConditions(List<String> errorConditions) {
            this.errorConditions = errorConditions;
            return this;
        }

        public Builder withSkipConditions(List<String> skipConditions) {
            this.skipConditions = skipConditions;
            return this;
        }

        public ConnectorStoreItem build() {
            return new ConnectorStoreItem(this);
        }
    }

    @Override
    public String toString() {
        return "ConnectorStoreItem{" +
                "id='" +
                id +
                '\'' +
                ", jobId='" +
                jobId +
                '\'' +
                ", blockId='" +
                blockId +
                '\'' +
                ", state='" +
                state +
                '\'' +
                ", targetPhase='" +
                targetPhase +
                '\'' +
                ", isTransient=" +
                isTransient +
                ", isLeafNode=" +
                isLeafNode +
                ", createdAt=" +
                createdAt +
                ", modifiedAt=" +
                modifiedAt +
                ", fetchInput=" +
                fetchInput +
                ", errorConditions=" +
                errorConditions +
                ", skipConditions=" +
                skipConditions +
                '}';
    }
}
