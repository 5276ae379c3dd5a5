package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * A custom query rule type. Fields beyond the id are kept as additional properties.
 */
public class CustomRuleTypeConfig extends Entity {
}
