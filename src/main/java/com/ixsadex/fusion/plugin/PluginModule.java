package com.ixsadex.fusion.plugin;

import org.pf4j.Plugin;
import org.pf4j.PluginWrapper;

/**
 * A pf4j plugin that the plug-in host hands to its module handlers. pf4j sets the wrapper
 * through the constructor, so subclasses keep a public (PluginWrapper) constructor.
 */
public abstract class PluginModule extends Plugin {

  protected PluginModule(PluginWrapper wrapper) {
    super(wrapper);
  }

  /**
   * The plugin id from the plugin's descriptor.
   */
  public String getName() {
    return getWrapper().getPluginId();
  }
}
