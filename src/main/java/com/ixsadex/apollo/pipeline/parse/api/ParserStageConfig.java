package com.ixsadex.apollo.pipeline.parse.api;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The settings of one stage of a parser. Stages are read and written by their "type", the type
 * name of the parser they configure.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "type")
@JsonSubTypes({@JsonSubTypes.Type(value = TikaParserStageConfig.class, name = "tika")})
public abstract class ParserStageConfig {

    private boolean inheritMediaTypes = true;
    private List<String> mediaTypes = new ArrayList<>();

    /**
     * Whether the stage also takes the media types its parser handles by default.
     */
    public boolean isInheritMediaTypes() {
        return inheritMediaTypes;
    }

    public void setInheritMediaTypes(boolean inheritMediaTypes) {
        this.inheritMediaTypes = inheritMediaTypes;
    }

    public List<String> getMediaTypes() {
        return mediaTypes;
    }

    public void setMediaTypes(List<String> mediaTypes) {
        this.mediaTypes = mediaTypes;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{inheritMediaTypes=" + inheritMediaTypes + ", mediaTypes=" + mediaTypes + "}";
    }
}
