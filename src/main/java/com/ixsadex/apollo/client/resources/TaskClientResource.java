package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.models.Task;

import javax.ws.rs.Path;

/**
 * Client of the tasks service.
 */
@Path("tasks")
public interface TaskClientResource extends CrudClientResource<Task> {
}
