package com.ixsadex.apollo.rest;

/**
 * The value of an If-Match request header. Its string form is the header value.
 */
public final class IfMatchHeader {

    /**
     * Matches whatever version is stored.
     */
    public static final IfMatchHeader DEFAULT = new IfMatchHeader("*");
    /**
     * What blob deletes send: any stored version.
     */
    public static final IfMatchHeader BLOB_DEFAULT = new IfMatchHeader("*");

    private final String value;

    private IfMatchHeader(String value) {
        this.value = value;
    }

    public static IfMatchHeader valueOf(String value) {
        return new IfMatchHeader(value);
    }

    @Override
    public String toString() {
        return value;
    }
}
