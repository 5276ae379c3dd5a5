package com.ixsadex.apollo.client.resources;

import com.ixsadex.apollo.common.models.CustomRuleTypeConfig;

import javax.ws.rs.Path;

/**
 * Client of the custom rule types service.
 */
@Path("custom-rule-types")
public interface CustomRuleTypeCRUDClientResource extends CrudClientResource<CustomRuleTypeConfig> {
}
