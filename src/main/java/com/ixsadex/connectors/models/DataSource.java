package com.ixsadex.connectors.models;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * A connector data source. Fields beyond the id are kept as additional properties.
 */
public class DataSource extends Entity {
}
