package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * A named group of platform objects. Fields beyond the id are kept as additional properties.
 */
public class ObjectGroup extends Entity {
}
