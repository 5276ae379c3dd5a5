package com.ixsadex.fusion.connector.plugin.api.plugin;

import com.ixsadex.fusion.plugin.PluginModule;

import org.pf4j.PluginWrapper;

/**
 * A connector plugin; it is connected to every connector-service instance in the registry.
 */
public abstract class ConnectorPluginModule extends PluginModule {

  protected ConnectorPluginModule(PluginWrapper wrapper) {
    super(wrapper);
  }

  /**
   * The connector type; one plugin per type is connected.
   */
  public abstract String getType();
}
