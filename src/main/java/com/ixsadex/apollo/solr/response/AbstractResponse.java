/*
 * Declares what every Solr reply format offers on top of writing itself out. It can add values to
 * a fusion section, read and set timing, paging counts and header params, and read and replace the
 * documents, per group when the reply is grouped. It also reads and replaces the highlighting and
 * facet sections. Reads return Optional where a value may be missing. Updates take a whole section
 * or document list, so callers read, change and write back.
 */
package com.ixsadex.apollo.solr.response;

import com.google.common.base.Charsets;
import com.google.common.base.Optional;

import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * A Solr reply that can be read, rewritten and written out.
 */
public abstract class AbstractResponse implements WriteableResponse {

  public static final Charset DEFAULT_CHARSET = Charsets.UTF_8;

  /**
   * The append methods add named values to the reply's "fusion" section.
   */
  public abstract void appendString(String name, String value);

  public abstract void appendStringList(String name, List<String> values);

  public abstract void appendMultiMap(String name, MultivaluedMap<String, String> params);

  /**
   * In XMLResponse this is the DOM Document itself, so changes made to it change the reply.
   */
  public abstract Object getUnderlyingObject();

  public abstract Optional<Long> getQTime();

  public abstract Optional<Long> getTotalTime();

  /**
   * Returns false when the reply has no response header to hold it.
   */
  public abstract boolean setTotalTime(Long time);

  public abstract Optional<Long> getNumFound();

  public abstract void setNumFound(Long numFound);

  public abstract Optional<Long> getStart();

  public abstract void setStart(Long start);

  public abstract Map<String, Object> getResponseHeaderParams();

  /**
   * In XMLResponse, false means the reply has no response header and nothing was changed.
   */
  public abstract boolean updateResponseHeaderParams(Map<String, Object> params);

  /**
   * Pairs with updateDocumentFieldValues: read the documents as maps, change them, then pass the
   * whole list back to replace the old documents.
   */
  protected abstract List<Map<String, Object>> getDocumentFieldValues();

  protected abstract void updateDocumentFieldValues(List<Map<String, Object>> updatedDocumentFieldValues);

  public abstract boolean isGrouped();

  public abstract List<String> getGroupValues();

  /**
   * The group values to pass here are those returned by getGroupValues.
   */
  protected abstract List<Map<String, Object>> getDocumentFieldValuesForGroupValue(String groupValue);

  protected abstract void updateDocumentFieldValuesForGroupValue(String groupValue,
    List<Map<String, Object>> updatedDocumentFieldValues);

  public abstract Map<String, Map<String, Object>> getHighlighting();

  public abstract void updateHighlighting(Map<String, Map<String, Object>> highlighting);

  public abstract Map<String, Map<String, Object>> getFacets();

  public abstract void updateFacets(Map<String, Map<String, Object>> facets);
}
