package com.ixsadex.apollo.pipeline;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * An index pipeline: the stages documents pass before indexing. Fields beyond the id are kept as additional properties.
 */
public class IndexPipelineDefinition extends Entity {
}
