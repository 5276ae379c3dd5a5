package com.ixsadex.fusion.service.spi;

import com.ixsadex.fusion.plugin.PluginModule;

import java.util.Collections;

import org.pf4j.PluginWrapper;

/**
 * A plugin that provides gRPC services; both lists are empty unless overridden.
 */
public abstract class GrpcPluginModule extends PluginModule {

  protected GrpcPluginModule(PluginWrapper wrapper) {
    super(wrapper);
  }

  public Iterable<? extends ServiceFactory> loadServiceFactories() {
    return Collections.emptyList();
  }

  public Iterable<? extends ServiceDefinitionFactory> loadServiceDefinitionFactories() {
    return Collections.emptyList();
  }
}
