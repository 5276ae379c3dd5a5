package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * A task the platform's scheduler can run. Fields beyond the id are kept as additional properties.
 */
public class Task extends Entity {
}
