package com.ixsadex.apollo.orchestrator.constraints;

import com.ixsadex.apollo.common.models.jobs.config.JobConfig;

/**
 * The job of the config's job resource is scheduled with this config.
 */
public class EnsureJobScheduleConstraint extends Constraint {

  private JobConfig jobConfig;

  public EnsureJobScheduleConstraint(JobConfig jobConfig) {
    this.jobConfig = jobConfig;
  }

  public JobConfig getJobConfig() {
    return jobConfig;
  }
}
