/*
 * Outcomes a solver reports when it checks a constraint or tries to satisfy it.
 */
package com.ixsadex.apollo.orchestrator.constraints;

public enum ConstraintState {
  SATISFIED,
  UNSATISFIED,
  UNSATISFIABLE,
  ERROR
}
