package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;

/**
 * Checks a kind of constraint against the platform and tries to make it hold.
 */
public interface Solver<C> {

  Class<C> getConstraintType();

  /**
   * Acts only when the constraint is UNSATISFIED; returns the state afterwards.
   */
  ConstraintState trySolve(C constraint);

  ConstraintState getState(C constraint);
}
