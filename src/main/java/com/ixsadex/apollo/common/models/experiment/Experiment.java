package com.ixsadex.apollo.common.models.experiment;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * An experiment that splits traffic between variants. Fields beyond the id are kept as additional properties.
 */
public class Experiment extends Entity {
}
