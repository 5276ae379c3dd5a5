package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Settings of a "tika" stage. The zip-bomb limits are those of Tika's SecureContentHandler.
 */
public class TikaParserStageConfig extends ParserStageConfig {

    @JsonProperty
    private long zipBombCompressionRatio = 100;
    @JsonProperty
    private int zipBombMaxDepth = 100;
    @JsonProperty
    private int zipBombMaxPackageEntryDepth = 10;
    /** Media types (wildcards allowed, e.g. "image/*") this stage refuses. */
    @JsonProperty
    private List<String> excludeContentTypes = new ArrayList<>();
    @JsonProperty
    private boolean includeImages;
    /** Add the links of HTML documents as "links" fields. */
    @JsonProperty
    private boolean extractHtmlLinks;
    /** Add the links of all other documents as "links" fields. */
    @JsonProperty
    private boolean extractOtherLinks;
    /** Keep embedded documents' text in their container instead of emitting them apart. */
    @JsonProperty
    private boolean flattenCompound;
    /** Add the raw bytes of each document as field "original_content". */
    @JsonProperty
    private boolean addOriginalContent;
    /** Emit a document (field "parse_error") for each document that failed to parse. */
    @JsonProperty
    private boolean addFailedDocs;
    @JsonProperty
    private ErrorHandling errorHandling = ErrorHandling.report;

    public long getZipBombCompressionRatio() {
        return zipBombCompressionRatio;
    }

    public int getZipBombMaxDepth() {
        return zipBombMaxDepth;
    }

    public int getZipBombMaxPackageEntryDepth() {
        return zipBombMaxPackageEntryDepth;
    }

    public List<String> getExcludeContentTypes() {
        return excludeContentTypes;
    }

    public boolean isIncludeImages() {
        return includeImages;
    }

    public boolean isExtractHtmlLinks() {
        return extractHtmlLinks;
    }

    public boolean isExtractOtherLinks() {
        return extractOtherLinks;
    }

    public boolean isFlattenCompound() {
        return flattenCompound;
    }

    public boolean isAddOriginalContent() {
        return addOriginalContent;
    }

    public boolean isAddFailedDocs() {
        return addFailedDocs;
    }

    public ErrorHandling getErrorHandling() {
        return errorHandling;
    }
}
