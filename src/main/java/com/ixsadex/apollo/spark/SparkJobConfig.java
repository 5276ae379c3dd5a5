package com.ixsadex.apollo.spark;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * The configuration of a Spark job. Fields beyond the id are kept as additional properties.
 */
public class SparkJobConfig extends Entity {
}
