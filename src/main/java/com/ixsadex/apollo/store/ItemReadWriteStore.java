package com.ixsadex.apollo.store;

import com.ixsadex.apollo.common.objects.Entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Items of one entity type by id, in memory for the life of the process.
 */
public class ItemReadWriteStore<T extends Entity> {

    private final ConcurrentSkipListMap<String, T> items = new ConcurrentSkipListMap<>();

    public Optional<T> get(String id) {
        return Optional.ofNullable(items.get(id));
    }

    public boolean hasItem(String id) {
        return items.containsKey(id);
    }

    /**
     * All items, ordered by id.
     */
    public List<T> list() {
        return new ArrayList<>(items.values());
    }

    /**
     * Adds the item unless one with its id exists; returns whether it was added.
     */
    public boolean create(T item) {
        return items.putIfAbsent(item.getId(), item) == null;
    }

    /**
     * Replaces the item with its id; returns false, changing nothing, when there is none.
     */
    public boolean update(T item) {
        return items.replace(item.getId(), item) != null;
    }

    public boolean delete(String id) {
        return items.remove(id) != null;
    }
}
