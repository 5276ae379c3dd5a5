package com.ixsadex.fusion.service.spi;

import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;
import com.ixsadex.fusion.plugin.PluginModule;

import io.grpc.Channel;

import java.util.concurrent.ExecutorService;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Runs connector plugins' streams against the connector service.
 */
public interface ConnectorClientManager {

  /**
   * True when the plugins run in another process than this program's gRPC server, so the shared
   * local channel cannot be used.
   */
  boolean isRemote();

  /**
   * Opens one stream for the plugin on the channel, from the executor. A failed stream reports
   * onError; a stream ended by stop reports onCompleted.
   */
  void start(ConnectorPluginModule plugin, ExecutorService executor, Channel channel,
      BiConsumer<PluginModule, Throwable> onError, Consumer<PluginModule> onCompleted,
      PluginParsingComponentProvider parsingComponentProvider);

  /**
   * Ends all streams of the plugin with this name.
   */
  void stop(String pluginName);
}
