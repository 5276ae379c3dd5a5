/*
 * Wraps one injected parser factory so that each call yields a new ParsingComponent for the given
 * parser configuration. Every component built by one provider shares that same factory instance.
 */
package com.ixsadex.fusion.connector.plugin.ext.parsing.plugin;

import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.api.ParsingComponent;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;

import javax.inject.Inject;

/**
 * Gives connector plugins parsing components for the parser configurations they carry.
 */
public class PluginParsingComponentProvider {

  private final ParserFactory parserFactory;

  @Inject
  public PluginParsingComponentProvider(ParserFactory parserFactory) {
    this.parserFactory = parserFactory;
  }

  public ParsingComponent getParsingComponent(ParserConfig config) {
    return new ParsingComponent(config, parserFactory);
  }
}
