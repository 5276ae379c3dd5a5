/*
 * A stored parser entity: a name plus an ordered stage list that defaults to empty, so a new
 * config has no stages; the setter replaces the list object itself.
 */
package com.ixsadex.apollo.pipeline.parse.api;

import com.ixsadex.apollo.common.objects.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A stored parser: its stages, tried in order.
 */
public class ParserConfig extends Entity {

    private String name;
    private List<ParserStageConfig> parserStages = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<ParserStageConfig> getParserStages() {
        return parserStages;
    }

    public void setParserStages(List<ParserStageConfig> parserStages) {
        this.parserStages = parserStages;
    }
}
