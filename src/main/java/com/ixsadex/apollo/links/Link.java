/*
 * Holds an immutable triple of subject, object and link type that is never null. Jackson builds it
 * through the private annotated constructor, and code builds it through create. Value equality
 * lets sets of links drop duplicates.
 */
package com.ixsadex.apollo.links;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixsadex.apollo.names.FusionResource;

import java.util.Objects;

/**
 * A typed link from a subject resource to an object resource. As JSON:
 * {"subject":"parser:p1","object":"app:shop","linkType":"InContextOf"}.
 */
public final class Link {

    private final FusionResource subject;
    private final FusionResource object;
    private final LinkType linkType;

    /**
     * Both Jackson and create pass through here, so a missing JSON field or a null argument fails
     * with a NullPointerException at construction.
     */
    @JsonCreator
    private Link(@JsonProperty("subject") FusionResource subject,
                 @JsonProperty("object") FusionResource object,
                 @JsonProperty("linkType") LinkType linkType) {
        this.subject = Objects.requireNonNull(subject);
        this.object = Objects.requireNonNull(object);
        this.linkType = Objects.requireNonNull(linkType);
    }

    public static Link create(FusionResource subject, FusionResource object, LinkType linkType) {
        return new Link(subject, object, linkType);
    }

    public FusionResource getSubject() {
        return subject;
    }

    public FusionResource getObject() {
        return object;
    }

    public LinkType getLinkType() {
        return linkType;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Link)) {
            return false;
        }
        Link other = (Link) o;
        // linkType is an enum, so comparing by identity is exact; the fields are never null, so no
        // null checks are needed.
        return subject.equals(other.subject) && object.equals(other.object) && linkType == other.linkType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(subject, object, linkType);
    }

    @Override
    public String toString() {
        // Reads as subject, type, object, e.g. "parser:p1 InContextOf app:shop".
        return subject + " " + linkType + " " + object;
    }
}
