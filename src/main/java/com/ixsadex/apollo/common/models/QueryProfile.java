package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * A query profile: a named binding of a collection to a query pipeline. Fields beyond the id are kept as additional properties.
 */
public class QueryProfile extends Entity {
}
