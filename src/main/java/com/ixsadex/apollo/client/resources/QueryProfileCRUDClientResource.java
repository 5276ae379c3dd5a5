package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.models.QueryProfile;

import javax.ws.rs.Path;

/**
 * Client of the query profiles service.
 */
@Path("query-profiles")
public interface QueryProfileCRUDClientResource extends CrudClientResource<QueryProfile> {
}
