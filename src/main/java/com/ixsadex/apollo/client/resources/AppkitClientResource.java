package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.models.AppkitApp;

import javax.ws.rs.Path;

/**
 * Client of the app kit web apps service.
 */
@Path("webapps")
public interface AppkitClientResource extends CrudClientResource<AppkitApp> {
}
