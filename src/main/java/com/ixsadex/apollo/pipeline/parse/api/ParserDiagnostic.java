/*
 * An immutable record of one stage run, holding the resource, stage, media type and elapsed time,
 * all set in the constructor.
 */
package com.ixsadex.apollo.pipeline.parse.api;

/**
 * Which stage parsed a stream, as what media type, and how long it took.
 */
public class ParserDiagnostic {

    private final String resourceName;
    private final String stage;
    private final String mediaType;
    /**
     * ParsingComponent truncates nanoseconds to whole milliseconds, so a run shorter than one
     * millisecond records 0.
     */
    private final long timeMs;

    public ParserDiagnostic(String resourceName, String stage, String mediaType, long timeMs) {
        this.resourceName = resourceName;
        this.stage = stage;
        this.mediaType = mediaType;
        this.timeMs = timeMs;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getStage() {
        return stage;
    }

    public String getMediaType() {
        return mediaType;
    }

    public long getTimeMs() {
        return timeMs;
    }
}
