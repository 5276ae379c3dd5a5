/*
 * Checks and enforces that a job's configuration is stored on the server through the job client
 * resource, keyed by the canonical name of the job's resource. trySolve sends the constraint's
 * JobConfig and maps a successful response to SATISFIED and anything else to ERROR. getState reads
 * the stored config back: a successful non-default config is SATISFIED, a default one or a 404 is
 * UNSATISFIED, and any other failure is ERROR. The client is taken from the provider on each call
 * rather than held in a field.
 */
package com.ixsadex.apollo.orchestrator.solvers;

import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.FusionTarget;
import com.ixsadex.apollo.client.resources.JobClientResource;
import com.ixsadex.apollo.client.response.FusionResponse;
import com.ixsadex.apollo.client.response.FusionValueResponse;
import com.ixsadex.apollo.common.models.jobs.config.JobConfig;
import com.ixsadex.apollo.orchestrator.constraints.ConstraintState;
import com.ixsadex.apollo.orchestrator.constraints.EnsureJobScheduleConstraint;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.ws.rs.core.Response;

public class EnsureJobScheduleConstraintSolver implements Solver<EnsureJobScheduleConstraint> {

  private final Provider<FusionClient> fusionClientProvider;

  @Inject
  public EnsureJobScheduleConstraintSolver(Provider<FusionClient> fusionClientProvider) {
    this.fusionClientProvider = fusionClientProvider;
  }

  @Override
  public Class<EnsureJobScheduleConstraint> getConstraintType() {
    return EnsureJobScheduleConstraint.class;
  }

  @Override
  public ConstraintState trySolve(EnsureJobScheduleConstraint constraint) {
    FusionTarget<JobClientResource> fusionTarget = fusionClientProvider.get().target(JobClientResource.class);
    // The write is sent without calling getState first, so a repeated solve sends the same config
    // again instead of skipping it.
    FusionResponse fusionResponse = fusionTarget.run(r -> r.setJobConfig(constraint.getJobConfig()
        .getJobResource().getCanonicalName(), constraint.getJobConfig()));
    if (fusionResponse.isSuccessful()) {
      return ConstraintState.SATISFIED;
    }
    return ConstraintState.ERROR;
  }

  @Override
  public ConstraintState getState(EnsureJobScheduleConstraint constraint) {
    FusionTarget<JobClientResource> fusionTarget = fusionClientProvider.get().target(JobClientResource.class);
    FusionValueResponse<JobConfig> fusionResponse = fusionTarget.get(r -> r.getJobConfig(constraint.getJobConfig()
        .getJobResource().getCanonicalName()));
    // A successful read that returns a default config counts as not yet set, which is why success
    // alone is not enough for SATISFIED.
    if (fusionResponse.isSuccessful() && !fusionResponse.get().isDefault()) {
      return ConstraintState.SATISFIED;
    } else if (fusionResponse.isSuccessful()) {
      return ConstraintState.UNSATISFIED;
    } else if (fusionResponse.getStatus().equals(Response.Status.NOT_FOUND)) {
      return ConstraintState.UNSATISFIED;
    } else {
      return ConstraintState.ERROR;
    }
  }
}
