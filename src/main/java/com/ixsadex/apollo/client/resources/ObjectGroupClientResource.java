package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.models.ObjectGroup;

import javax.ws.rs.Path;

/**
 * Client of the object groups service.
 */
@Path("groups")
public interface ObjectGroupClientResource extends CrudClientResource<ObjectGroup> {
}
