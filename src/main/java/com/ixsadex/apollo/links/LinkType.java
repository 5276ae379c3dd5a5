package com.ixsadex.apollo.links;

public enum LinkType {
    /**
     * The subject belongs to the object's context, such as a parser created in an app.
     */
    InContextOf
}
