package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * A web app built with the app kit service. Fields beyond the id are kept as additional properties.
 */
public class AppkitApp extends Entity {
}
