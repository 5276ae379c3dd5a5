package com.ixsadex.apollo.orchestrator.constraints;

import java.util.ArrayList;
import java.util.List;

/**
 * A condition on the platform's objects that a solver checks and makes hold.
 */
public abstract class Constraint {

  private List<QueryParam> queryParams = new ArrayList<>();

  public List<QueryParam> getQueryParams() {
    return queryParams;
  }

  public void setQueryParams(List<QueryParam> queryParams) {
    this.queryParams = queryParams;
  }
}
