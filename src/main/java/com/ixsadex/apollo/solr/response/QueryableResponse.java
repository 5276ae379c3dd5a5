package com.ixsadex.apollo.solr.response;

import com.google.common.base.Optional;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

/**
 * A response whose content is read and changed through JXPath. The context is lenient: a path
 * that matches nothing reads as null.
 */
public abstract class QueryableResponse extends AbstractResponse {

  protected final JXPathContext jxPathContext;

  protected QueryableResponse(JXPathContext jxPathContext) {
    this.jxPathContext = jxPathContext;
    this.jxPathContext.setLenient(true);
  }

  /**
   * The value at xpath, absent when nothing is there.
   */
  public Optional<Object> query(String xpath) {
    return Optional.fromNullable(jxPathContext.getValue(xpath));
  }

  /**
   * Every value matching xpath, as strings in document order.
   */
  public List<String> iterate(String xpath) {
    List<String> values = new ArrayList<>();
    for (Iterator<?> it = jxPathContext.iterate(xpath); it.hasNext(); ) {
      values.add(String.valueOf(it.next()));
    }
    return values;
  }
}
