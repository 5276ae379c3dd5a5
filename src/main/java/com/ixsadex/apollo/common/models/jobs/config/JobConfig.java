package com.ixsadex.apollo.common.models.jobs.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.common.objects.Entity;
import com.ixsadex.apollo.names.FusionResource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The schedule of a job: the job's resource, whether it runs, and its triggers (e.g.
 * {"type":"cron","value":"0 0 * * * ?"}). The platform answers a job never scheduled with a
 * default config, flagged "default".
 */
public class JobConfig extends Entity {

    private FusionResource jobResource;
    private boolean enabled;
    private List<Map<String, Object>> triggers = new ArrayList<>();
    private boolean isDefault;

    @JsonProperty("resource")
    public FusionResource getJobResource() {
        return jobResource;
    }

    @JsonProperty("resource")
    public void setJobResource(FusionResource jobResource) {
        this.jobResource = jobResource;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public List<Map<String, Object>> getTriggers() {
        return triggers;
    }

    public void setTriggers(List<Map<String, Object>> triggers) {
        this.triggers = triggers;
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
