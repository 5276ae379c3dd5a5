/*
 * A constraint naming the single resource that must be absent; the constructor sets the target
 * once and there is no setter.
 */
package com.ixsadex.apollo.orchestrator.constraints;

import com.ixsadex.apollo.names.FusionResource;

/**
 * The target object does not exist.
 */
public class ObjectNonExistenceConstraint extends Constraint {

  private FusionResource targetResource;

  public ObjectNonExistenceConstraint(FusionResource targetResource) {
    this.targetResource = targetResource;
  }

  public FusionResource getTargetResource() {
    return targetResource;
  }
}
