package com.ixsadex.apollo.common.models;

import com.ixsadex.apollo.common.objects.Entity;

/**
 * An app: a named context that other stored objects can be linked into.
 */
public class FusionApp extends Entity {

    private String name;
    private String description;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
