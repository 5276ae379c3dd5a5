/*
 * Reads and replaces a job's schedule at jobs/{jobName}/schedule. Neither method returns a type
 * variable or has a ':' in its path, so both go through Jersey's WebResourceFactory proxy when
 * called through a FusionTarget.
 */
package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.models.jobs.config.JobConfig;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;

/**
 * Client of the jobs service; a job is named by its resource's canonical name.
 */
@Path("jobs")
public interface JobClientResource {

    @GET
    @Path("{jobName}/schedule")
    @Produces(MediaType.APPLICATION_JSON)
    JobConfig getJobConfig(@PathParam("jobName") String jobName);

    /**
     * jobConfig has no annotation, so it is the PUT body, sent as JSON.
     */
    @PUT
    @Path("{jobName}/schedule")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    JobConfig setJobConfig(@PathParam("jobName") String jobName, JobConfig jobConfig);
}
