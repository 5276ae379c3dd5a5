package com.ixsadex.apollo.common.models.jobs.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;

/**
 * The schedule of a job: the job's resource, and its other fields (e.g. "enabled", "triggers") as
 * additional properties. The platform answers a job never scheduled with a default config, flagged
 * "default".
 */
public class JobConfig extends Entity {

    private FusionResource jobResource;
    private boolean isDefault;

    @JsonProperty("resource")
    public FusionResource getJobResource() {
        return jobResource;
    }

    @JsonProperty("resource")
    public void setJobResource(FusionResource jobResource) {
        this.jobResource = jobResource;
    }

    @JsonProperty("default")
    public boolean isDefault() {
        return isDefault;
    }

    @JsonProperty("default")
    public void setDefault(boolean isDefault) {
        this.isDefault = isDefault;
    }
}
