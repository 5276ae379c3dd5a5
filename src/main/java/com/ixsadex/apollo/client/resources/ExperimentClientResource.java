package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.models.experiment.Experiment;

import javax.ws.rs.Path;

/**
 * Client of the experiments service.
 */
@Path("experiments")
public interface ExperimentClientResource extends CrudClientResource<Experiment> {
}
