/*
 * Helpers for rewriting ordered Solr structures: reordering a LinkedHashMap through a
 * caller-supplied rearrangement of its entries, and converting flat name-value lists to pairs and
 * back.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class ResponseRewritingUtils {

  public static LinkedHashMap<String, Integer> reorderEntries(LinkedHashMap<String, Integer> map, Consumer<ArrayList<Map.Entry<String, Integer>>> reorderer) {
    ArrayList<Map.Entry<String, Integer>> entries = Lists.newArrayList(map.entrySet());
    reorderer.accept(entries);
    // Keys come from a map and are distinct, so the merge function never runs; the LinkedHashMap
    // supplier keeps the order the reorderer left.
    return entries.stream().collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (v1, v2) -> v1, LinkedHashMap::new));
  }

  public static List<List<Object>> toNestedLists(List<Object> flattened) {
    List<List<Object>> pairs = Lists.newArrayList();
    // Pairs items two at a time: [a, 1, b, 2] gives [[a, 1], [b, 2]]; an odd-length list throws
    // IndexOutOfBoundsException on the last get.
    for (int i = 0; i < flattened.size(); i += 2) {
      pairs.add(Lists.newArrayList(flattened.get(i), flattened.get(i + 1)));
    }
    return pairs;
  }

  public static List<Object> toFlatList(List<List<Object>> nested) {
    // Inverse of toNestedLists: inner lists of any length are concatenated in order.
    return nested.stream().flatMap(Collection::stream).collect(Collectors.toList());
  }
}
