package com.ixsadex.fusion.connector.plugin.ext.parsing.plugin;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.AbstractModule;
import com.google.inject.Singleton;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;

/**
 * Guice bindings behind PluginParsingComponentProvider: one parser factory with its own metrics.
 */
public class PluginParsingModule extends AbstractModule {

  @Override
  protected void configure() {
    bind(MetricRegistry.class).in(Singleton.class);
    bind(ParserFactory.class).in(Singleton.class);
  }
}
