/*
 * Wraps a Solr JSON reply parsed into a String-to-Object map and reads or rewrites its parts
 * through JXPath paths such as /response/docs. Getters for docs, groups, highlighting, facets and
 * header params return Kryo deep copies, so a caller's edits reach the tree only through the
 * matching update method. Extra values are gathered in one fusion map that is attached to the tree
 * on first use, and write() serializes the whole tree back as JSON.
 */
package com.ixsadex.apollo.solr.response;

import com.esotericsoftware.kryo.Kryo;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.JXPathException;

/**
 * Response backed by a JSON tree that is queried and updated through JXPath.
 */
public class JSONResponse extends QueryableResponse {
  private static final ObjectMapper mapper = new ObjectMapper();
  /**
   * Parse target type: the top level must be a JSON object, so a top-level array fails to bind and
   * the factory then falls back to a raw response.
   */
  private static final JavaType type =
    mapper.getTypeFactory().constructMapLikeType(HashMap.class, String.class, Object.class);
  private static final MediaType mediaType =
    new MediaType(MediaType.APPLICATION_JSON_TYPE.getType(), MediaType.APPLICATION_JSON_TYPE.getSubtype(),
      Collections.singletonMap("charset", DEFAULT_CHARSET.toString()));
  private static final Optional<MediaType> mediaTypeOptional = Optional.of(mediaType);

  private final Map<String, Object> tree;
  /**
   * Records whether fusion has been put into the tree; getAndSet lets only the first append, on
   * any thread, attach it.
   */
  private final AtomicBoolean hasFusionElement = new AtomicBoolean(false);
  /**
   * Live map: once attached, later appends show up in the tree without being attached again.
   */
  private final Map<String, Object> fusion = new HashMap<>();

  public JSONResponse() {
    this(new HashMap<>());
  }

  public JSONResponse(Map<String, Object> tree) {
    // The JXPath context and the tree share the same map, so setValue and removeAll on the context
    // change what write() and getUnderlyingObject() see.
    super(JXPathContext.newContext(tree));
    this.tree = tree;
  }

  public static JSONResponse create(String json) throws IOException {
    return new JSONResponse(mapper.readValue(json, type));
  }

  public static JSONResponse create(InputStream is) throws IOException {
    return new JSONResponse(mapper.readValue(is, type));
  }

  @Override
  public void appendString(String name, String value) {
    // The first append of any kind attaches fusion, replacing any fusion key the parsed reply
    // already had.
    if (!hasFusionElement.getAndSet(true)) {
      tree.put("fusion", fusion);
    }
    fusion.put(name, value);
  }

  @Override
  public void appendStringList(String name, List<String> values) {
    if (!hasFusionElement.getAndSet(true)) {
      tree.put("fusion", fusion);
    }
    fusion.put(name, values);
  }

  public void appendObject(String name, Object value) {
    if (!hasFusionElement.getAndSet(true)) {
      tree.put("fusion", fusion);
    }
    fusion.put(name, value);
  }

  @Override
  public void appendMultiMap(String name, MultivaluedMap<String, String> params) {
    if (!hasFusionElement.getAndSet(true)) {
      tree.put("fusion", fusion);
    }
    fusion.put(name, params);
  }

  @Override
  public void write(OutputStream os) throws IOException {
    mapper.writeValue(os, tree);
  }

  @Override
  public Map<String, Object> getUnderlyingObject() {
    return tree;
  }

  @Override
  public Optional<String> getContentType() {
    return Optional.of("application/json");
  }

  @Override
  public Optional<String> getContentCharset() {
    return Optional.of(DEFAULT_CHARSET.toString());
  }

  @Override
  public Optional<MediaType> getMediaType() {
    return mediaTypeOptional;
  }

  @Override
  public Optional<Long> getQTime() {
    // castToLong converts the JXPath result; the value is absent when the header or QTime is
    // missing.
    return OptionalUtils.castToLong(query("/responseHeader/QTime"));
  }

  @Override
  public Optional<Long> getTotalTime() {
    return OptionalUtils.castToLong(query("/responseHeader/totalTime"));
  }

  @Override
  public boolean setTotalTime(Long time) {
    Preconditions.checkNotNull(time);

    // totalTime is written only when a responseHeader exists; otherwise false is returned and the
    // tree is left unchanged.
    if (query("/responseHeader").isPresent()) {
      jxPathContext.setValue("/responseHeader/totalTime", time);
      return true;
    }
    return false;
  }

  @Override
  public Optional<Long> getNumFound() {
    Optional<Object> numFoundOptional = query("/response/numFound");
    if (!numFoundOptional.isPresent()) {
      // Grouped replies carry their count under /grouped/<field>/matches instead, and the wildcard
      // matches any grouping field.
      numFoundOptional = query("/grouped/*/matches");  // grouped queries don't have /response/numFound element
    }
    return OptionalUtils.castToLong(numFoundOptional);
  }

  @Override
  public void setNumFound(Long numFound) {
    Preconditions.checkNotNull(numFound);
    jxPathContext.setValue("/response/numFound", numFound);
  }

  @Override
  public Optional<Long> getStart() {
    return OptionalUtils.castToLong(query("/response/start"));
  }

  @Override
  public void setStart(Long start) {
    Preconditions.checkNotNull(start);
    jxPathContext.setValue("/response/start", start);
  }

  @Override
  public Map<String, Object> getResponseHeaderParams() {
    Map<String, Object> params = (Map) jxPathContext.getValue("/responseHeader/params");

    // Both a missing and an empty params map give a fresh empty map; otherwise a deep copy is
    // returned so the caller cannot alter the tree through it.
    if (params == null || params.isEmpty()) {
      return Maps.newHashMap();
    }
    return KRYO.get().copy(params);
  }

  @Override
  public boolean updateResponseHeaderParams(Map<String, Object> params) {
    Preconditions.checkNotNull(params);
    // Returns false without touching the tree when there is no responseHeader; otherwise the old
    // params are removed before the copy is set.
    if (jxPathContext.getValue("responseHeader") == null) {
      return false;
    }
    Map<String, Object> copy = KRYO.get().copy(params);
    jxPathContext.removeAll("/responseHeader/params");
    jxPathContext.setValue("/responseHeader/params", copy);
    return true;
  }

  @Override
  protected List<Map<String, Object>> getDocumentFieldValues() {
    List<Map<String, Object>> docs = (List<Map<String, Object>>) jxPathContext.getValue("/response/docs");
    // Missing or empty docs give a new empty list; any other list is returned as a deep copy.
    if (docs == null || docs.isEmpty()) {
      return Lists.newArrayList();
    }
    return KRYO.get().copy(docs);
  }

  @Override
  public boolean isGrouped() {
    return jxPathContext.getValue("/grouped") != null;
  }

  @Override
  public List<String> getGroupValues() {
    return iterate("/grouped/*/groups/groupValue");
  }

  @Override
  protected List<Map<String, Object>> getDocumentFieldValuesForGroupValue(String groupValue) {
    // The groupValue variable lives in the context's shared variables and stays set after the call
    // until the next declare replaces it.
    jxPathContext.getVariables().declareVariable("groupValue", groupValue);
    List<Map<String, Object>> docs = (List<Map<String, Object>>) jxPathContext
      .getValue("/grouped/*/groups[@groupValue=$groupValue]/doclist/docs");
    if (docs == null || docs.isEmpty()) {
      return Lists.newArrayList();
    }
    return KRYO.get().copy(docs);
  }

  @Override
  protected void updateDocumentFieldValuesForGroupValue(String groupValue, List<Map<String, Object>> updatedDocumentFieldValues) {
    Preconditions.checkNotNull(updatedDocumentFieldValues);
    List<Map<String, Object>> copy = KRYO.get().copy(updatedDocumentFieldValues);
    jxPathContext.getVariables().declareVariable("groupValue", groupValue);
    try {
      // setValue fails when no group has this value, and that JXPathException becomes
      // IllegalArgumentException; groups are never created here.
      jxPathContext.setValue("/grouped/*/groups[@groupValue=$groupValue]/doclist/docs", copy);
    } catch (JXPathException e) {
      throw new IllegalArgumentException("Could not update docs for groupValue=" + groupValue + ", cannot update docs for groupValue that does not exist");
    }
  }

  @Override
  protected void updateDocumentFieldValues(List<Map<String, Object>> updatedDocumentFieldValues) {
    Preconditions.checkNotNull(updatedDocumentFieldValues);
    List<Map<String, Object>> copy = KRYO.get().copy(updatedDocumentFieldValues);
    // removeAll then setValue replaces docs as a whole with a copy, so later changes to the
    // caller's list do not leak into the tree.
    jxPathContext.removeAll("/response/docs");
    jxPathContext.setValue("/response/docs", copy);
  }

  @Override
  public Map<String, Map<String, Object>> getHighlighting() {
    Map<String, Map<String, Object>> highlighting = (Map<String, Map<String, Object>>) jxPathContext.getValue("/highlighting");
    if (highlighting == null) {
      return Maps.newHashMap();
    }
    return KRYO.get().copy(highlighting);
  }

  @Override
  public void updateHighlighting(Map<String, Map<String, Object>> highlighting) {
    Preconditions.checkNotNull(highlighting);
    Map<String, Map<String, Object>> copy = KRYO.get().copy(highlighting);
    jxPathContext.removeAll("/highlighting");
    jxPathContext.setValue("/highlighting", copy);
  }

  @Override
  public Map<String, Map<String, Object>> getFacets() {
    Map<String, Map<String, Object>> facets = (Map<String, Map<String, Object>>) jxPathContext.getValue("/facet_counts");
    if (facets == null) {
      return Maps.newHashMap();
    }
    return KRYO.get().copy(facets);
  }

  @Override
  public void updateFacets(Map<String, Map<String, Object>> facets) {
    Preconditions.checkNotNull(facets);
    Map<String, Map<String, Object>> copy = KRYO.get().copy(facets);
    jxPathContext.removeAll("/facet_counts");
    jxPathContext.setValue("/facet_counts", copy);
  }

  /**
   * Kryo instances are not thread-safe, so each thread gets its own for the deep copies made
   * above.
   */
  private static final ThreadLocal<Kryo> KRYO = new ThreadLocal<Kryo>() {
    @Override
    protected Kryo initialValue() {
      return new Kryo();
    }
  };

}
