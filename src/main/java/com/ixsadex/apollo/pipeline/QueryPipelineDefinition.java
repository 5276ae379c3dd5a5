package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * A query pipeline: the stages a query passes. Fields beyond the id are kept as additional properties.
 */
public class QueryPipelineDefinition extends Entity {
}
