package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.models.IndexProfile;

import javax.ws.rs.Path;

/**
 * Client of the index profiles service.
 */
@Path("index-profiles")
public interface IndexProfileCRUDClientResource extends CrudClientResource<IndexProfile> {
}
