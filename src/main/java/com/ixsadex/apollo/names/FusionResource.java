package com.ixsadex.apollo.names;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Objects;

/**
 * Names one resource by type and id. Its simple name is "<type prefix>:<id>", such as "app:shop";
 * as JSON it is that string.
 */
public final class FusionResource {

    private final FusionResourceType type;
    private final String id;

    private FusionResource(FusionResourceType type, String id) {
        this.type = Objects.requireNonNull(type);
        this.id = Objects.requireNonNull(id);
    }

    public static FusionResource of(FusionResourceType type, String id) {
        return new FusionResource(type, id);
    }

    public static FusionResource app(String appId) {
        return of(FusionResourceType.APP, appId);
    }

    /**
     * Reads a simple name such as "collection:products"; the id is everything after the first
     * colon. Throws IllegalArgumentException for a name without a colon or with an unknown prefix.
     */
    @JsonCreator
    public static FusionResource parse(String simpleName) {
        int colon = simpleName == null ? -1 : simpleName.indexOf(':');
        if (colon < 0) {
            throw new IllegalArgumentException("Not a resource name: '" + simpleName + "'");
        }
        return of(FusionResourceType.fromPrefix(simpleName.substring(0, colon)), simpleName.substring(colon + 1));
    }

    public FusionResourceType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    @JsonValue
    public String getSimpleName() {
        return type.getPrefix() + ":" + id;
    }

    /**
     * The name that keys this resource wherever one name per resource is needed; the same as
     * the simple name, since a type and an id identify a resource.
     */
    public String getCanonicalName() {
        return getSimpleName();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FusionResource && ((FusionResource) o).type == type && ((FusionResource) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        return getSimpleName();
    }
}
