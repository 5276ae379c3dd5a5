package com.ixsadex.apollo.orchestrator.constraints;

/**
 * A query param sent with a constraint's requests. The namespace says which kind of request it
 * belongs to, e.g. "collection" for a collection's delete flags.
 */
public class QueryParam {

  private String namespace;
  private String param;
  private Object value;

  public QueryParam(String namespace, String param, Object value) {
    this.namespace = namespace;
    this.param = param;
    this.value = value;
  }

  public String getNamespace() {
    return namespace;
  }

  public String getParam() {
    return param;
  }

  public Object getValue() {
    return value;
  }
}
