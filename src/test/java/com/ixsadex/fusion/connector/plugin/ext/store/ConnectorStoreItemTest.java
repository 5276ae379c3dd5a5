/*
 * Tests how ConnectorStoreItem.updateState folds each kind of fetch message into the item's stored
 * state. That state is the state name, the kept FetchInput, the block id, and the skip and error
 * condition lists. Each test feeds a sequence of messages and checks what a later message keeps or
 * replaces from an earlier one. JUnit creates a new test instance for each method, so the item
 * field starts fresh in every test.
 */
package com.ixsadex.fusion.connector.plugin.ext.store;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.fusion.connector.plugin.api.fetcher.result.FetchResult;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Checkpoint;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Delete;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Document;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Error;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.FetchInput;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.content.Skip;
import com.ixsadex.fusion.connector.plugin.api.fetcher.type.security.AccessControlItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ConnectorStoreItemTest {

    private final ConnectorStoreItem item = new ConnectorStoreItem("doc1", "job1");

    /**
     * Every field is set, so the tests can see exactly which ones a later message keeps, replaces
     * or drops.
     */
    private static FetchInput input() {
        return FetchInput.builder("doc1").withCanonicalId("c1").withParentId("root")
                .withSourcePhase("list").withTargetPhase("fetch").withIsLeafNode(true).withIsTransient(true)
                .withMetadata(Map.of("etag", "1")).withFields(Map.of("title", "T")).build();
    }

    /**
     * Adds a null value under "gone"; comparing with Map.of, which cannot hold nulls, shows that
     * null entries are dropped.
     */
    private static Map<String, Object> withNull(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        map.put("gone", null);
        return map;
    }

    @Test
    void fetchInputReplacesInputAndPhase() {
        item.updateState(input());
        assertEquals("FetchInput", item.getState());
        assertEquals("fetch", item.targetPhase);
        assertEquals("", item.getBlockId());
        // Both flags are copied from the FetchInput onto the item's own fields.
        assertTrue(item.isTransient && item.isLeafNode);
    }

    @Test
    void errorKeepsOnlyItsMessageAndDropsSkips() {
        item.updateState(new Skip("doc1", List.of("too big")));
        item.updateState(new Error("doc1", "timeout"));
        assertEquals("Error", item.getState());
        // The error list becomes just this error's message, and the earlier skip conditions are
        // cleared.
        assertEquals(List.of("timeout"), item.getErrorConditions());
        assertTrue(item.getSkipConditions().isEmpty());

        // An item made by the builder, with no prior state, records an error the same way.
        ConnectorStoreItem built = ConnectorStoreItem.builder("doc2").withJobId("job1").build();
        built.updateState(new Error("doc2", "timeout"));
        assertEquals(List.of("timeout"), built.getErrorConditions());
    }

    @Test
    void skipReplacesSkipsAndKeepsErrors() {
        item.updateState(new Error("doc1", "timeout"));
        item.updateState(new Skip("doc1", List.of("too big", "binary")));
        assertEquals("Skip", item.getState());
        // A skip replaces the skip list but leaves the earlier error in place.
        assertEquals(List.of("too big", "binary"), item.getSkipConditions());
        assertEquals(List.of("timeout"), item.getErrorConditions());
    }

    @Test
    void checkpointBuildsAnInputOrReplacesTheInputsMetadata() {
        // With no input yet, the checkpoint builds a FetchInput from its own id and takes its data
        // map as fields, without the null entry, and its block id is recorded.
        item.updateState(new Checkpoint("cp", "root", "list", "fetch", "b7", withNull("page", 3)));
        assertEquals("cp", item.getFetchInput().getId());
        assertEquals(Map.of("page", 3), item.getFetchInput().getFields());
        assertEquals("b7", item.getBlockId());
        assertEquals("Checkpoint", item.getState());

        ConnectorStoreItem fetched = new ConnectorStoreItem("doc1", "job1");
        fetched.updateState(input());
        // With an input present, only the metadata is replaced by the checkpoint data. Canonical
        // id, fields, target phase and the leaf flag stay; transient is cleared and the
        // checkpoint's block id is not taken.
        fetched.updateState(new Checkpoint("cp", "other", "x", "y", "b7", withNull("page", 3)));
        FetchInput kept = fetched.getFetchInput();
        assertEquals("c1", kept.getCanonicalId());
        assertEquals(Map.of("page", 3), kept.getMetadata());
        assertEquals(Map.of("title", "T"), kept.getFields());
        assertEquals("fetch", kept.getTargetPhase());
        assertTrue(kept.isLeafNode());
        assertFalse(kept.isTransient());
        assertEquals("", fetched.getBlockId());
    }

    @Test
    void documentMergesMetadataAndClearsConditions() {
        item.updateState(input());
        item.updateState(new Error("doc1", "timeout"));
        item.updateState(new Document("doc1", withNull("size", 10)));
        // The metadata is merged: etag stays, size is added, the null "gone" is dropped, and the
        // error from before is cleared.
        assertEquals(Map.of("etag", "1", "size", 10), item.getFetchInput().getMetadata());
        assertEquals("Document", item.getState());
        assertTrue(item.getErrorConditions().isEmpty());
    }

    @Test
    void deleteDropsInputAndConditions() {
        item.updateState(input());
        item.updateState(new Skip("doc1", List.of("old")));
        item.updateState(new Delete("doc1"));
        assertEquals("Delete", item.getState());
        // A delete removes the input together with the skip conditions.
        assertNull(item.getFetchInput());
        assertTrue(item.getSkipConditions().isEmpty());
    }

    @Test
    void fetchResultChangesNothing() {
        item.updateState(new Error("doc1", "timeout"));
        // A FetchResult leaves the earlier "Error" state unchanged.
        item.updateState(new FetchResult("doc1"));
        assertEquals("Error", item.getState());
    }

    @Test
    void aclReplacesMetadataKeepsTransientDropsFields() {
        item.updateState(input());
        item.updateState(new AccessControlItem("doc1", withNull("acl", "group:a")));
        FetchInput acl = item.getFetchInput();
        // The ACL data replaces the metadata and the fields are emptied; transient is kept while
        // leaf is cleared.
        assertEquals(Map.of("acl", "group:a"), acl.getMetadata());
        assertTrue(acl.getFields().isEmpty());
        assertTrue(acl.isTransient());
        assertFalse(acl.isLeafNode());
        assertEquals("AccessControlItem", item.getState());
    }

    @Test
    void copyIntoAnotherJobSharesConditionListsAndResetsState() {
        item.updateState(input());
        item.updateState(new Skip("doc1", List.of("old")));
        // The copy gets the new job id, a null state, the same createdAt and the same FetchInput
        // instance. It also shares the skip list, so clearing the copy's list clears the
        // original's.
        ConnectorStoreItem copy = new ConnectorStoreItem(item, "job2");
        assertEquals("job2", copy.getJobId());
        assertNull(copy.getState());
        assertEquals(item.getCreatedAt(), copy.getCreatedAt());
        assertSame(item.getFetchInput(), copy.getFetchInput());
        copy.getSkipConditions().clear();
        assertTrue(item.getSkipConditions().isEmpty());
    }
}
