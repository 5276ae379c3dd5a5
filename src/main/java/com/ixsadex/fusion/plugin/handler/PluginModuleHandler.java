package com.ixsadex.fusion.plugin.handler;

import org.pf4j.Plugin;

/**
 * Acts on the start and stop of the plugins it can handle.
 */
public interface PluginModuleHandler {

  boolean canHandle(Plugin plugin);

  void handleStart(Plugin plugin);

  void handleStop(Plugin plugin);
}
