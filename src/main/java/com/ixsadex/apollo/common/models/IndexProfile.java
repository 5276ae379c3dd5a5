package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * An index profile: a named binding of a collection to an index pipeline. Fields beyond the id are kept as additional properties.
 */
public class IndexProfile extends Entity {
}
