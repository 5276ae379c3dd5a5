/*
 * The constructor brings everything up in order: the gRPC server first, then Curator, then the two
 * handlers, and only then plugins, so the state listener always finds its handlers in place. The
 * server's fallback registry is the collator's mutable registry, so services that plugins add
 * later are served without a restart. Plugin state events are routed to every handler whose
 * canHandle accepts the plugin. close() runs the reverse order and stops plugins while the server,
 * channel and Curator they use are still up.
 */
package com.ixsadex.fusion.plugin;

import com.ixsadex.fusion.plugin.handler.ConnectorPluginModuleHandler;
import com.ixsadex.fusion.plugin.handler.GrpcPluginModuleHandler;
import com.ixsadex.fusion.plugin.handler.PluginModuleHandler;
import com.ixsadex.fusion.service.FusionGrpcSystemProperties;
import com.ixsadex.fusion.service.client.ConnectorServiceClient;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.descriptor.ServiceDescriptorResolver;
import com.ixsadex.fusion.service.spi.ServiceCollator;

import io.grpc.Grpc;
import io.grpc.InsecureServerCredentials;
import io.grpc.Server;
import io.grpc.protobuf.services.HealthStatusManager;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.ExponentialBackoffRetry;
import org.pf4j.DefaultPluginManager;
import org.pf4j.Plugin;
import org.pf4j.PluginManager;
import org.pf4j.PluginState;
import org.pf4j.PluginStateEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs this program's gRPC server, a Curator client and the pf4j plugins. Each plugin's start and
 * stop goes to every handler that can handle it. Settings are system properties:
 * fusion.plugins.dir (default &lt;apollo.home&gt;/plugins), fusion.zk.connect (default
 * localhost:2181), and FusionGrpcSystemProperties' host name and port.
 */
public class PluginHost implements AutoCloseable {

  private static final Logger LOG = LoggerFactory.getLogger(PluginHost.class);

  public static final String PLUGINS_DIR_PROPERTY = "fusion.plugins.dir";
  public static final String ZK_CONNECT_PROPERTY = "fusion.zk.connect";

  private final Server server;
  private final CuratorFramework curator;
  private final ChannelFactory channelFactory = new ChannelFactory();
  private final PluginManager pluginManager;
  /**
   * This list is fixed at construction. For each event the handlers are tried in list order, with
   * the gRPC handler ahead of the connector handler.
   */
  private final List<PluginModuleHandler> handlers;

  public PluginHost(Path pluginsDir, String zkConnect) throws IOException {
    LOG.info("Starting plugins from {} with ZooKeeper at {}", pluginsDir, zkConnect);
    ServiceCollator collator = new ServiceCollator();
    // The health service is added before the server starts, so health checks are answered even
    // before any plugin adds its own services.
    collator.addService(new HealthStatusManager().getHealthService().bindService());
    // start() binds the port at once. An IOException here, such as a port already in use, aborts
    // construction before the Curator client exists.
    server = Grpc.newServerBuilderForPort(FusionGrpcSystemProperties.GRPC_SERVER_PORT, InsecureServerCredentials.create())
        .fallbackHandlerRegistry(collator.getRegistry())
        .build()
        .start();
    LOG.info("gRPC server up on port {}", server.getPort());
    // Failed ZooKeeper operations are retried up to 3 times, with the wait starting near 1000 ms
    // and growing exponentially.
    curator = CuratorFrameworkFactory.newClient(zkConnect, new ExponentialBackoffRetry(1000, 3));
    curator.start();
    handlers = List.of(
        new GrpcPluginModuleHandler(channelFactory, collator, curator),
        new ConnectorPluginModuleHandler(new ConnectorServiceClient(), channelFactory,
            new ServiceDescriptorResolver(curator)));
    pluginManager = new DefaultPluginManager(pluginsDir);
    // The listener is attached before loadPlugins and startPlugins, so no STARTED event fires
    // unheard.
    pluginManager.addPluginStateListener(this::pluginStateChanged);
    pluginManager.loadPlugins();
    pluginManager.startPlugins();
  }

  /**
   * Starts a host with the settings from system properties.
   */
  public static PluginHost start() throws IOException {
    // Example: with neither property set and user.dir /opt/app, plugins are read from
    // /opt/app/plugins and ZooKeeper is reached at localhost:2181.
    String home = System.getProperty("apollo.home", System.getProperty("user.dir"));
    return new PluginHost(Paths.get(System.getProperty(PLUGINS_DIR_PROPERTY, home + "/plugins")),
        System.getProperty(ZK_CONNECT_PROPERTY, "localhost:2181"));
  }

  public PluginManager getPluginManager() {
    return pluginManager;
  }

  private void pluginStateChanged(PluginStateEvent event) {
    PluginState state = event.getPluginState();
    // All other plugin states are ignored. Only a start or a stop triggers handler calls.
    if (state != PluginState.STARTED && state != PluginState.STOPPED) {
      return;
    }
    Plugin plugin = event.getPlugin().getPlugin();
    for (PluginModuleHandler handler : handlers) {
      if (handler.canHandle(plugin)) {
        // A RuntimeException from one handler is logged and swallowed. The remaining handlers
        // still run, and the plugin manager never sees the exception.
        try {
          if (state == PluginState.STARTED) {
            handler.handleStart(plugin);
          } else {
            handler.handleStop(plugin);
          }
        } catch (RuntimeException e) {
          LOG.error("Plugin {} failed in {} on {}", event.getPlugin().getPluginId(),
              handler.getClass().getSimpleName(), state, e);
        }
      }
    }
  }

  /**
   * Stops the plugins, then the gRPC server, the local channel and the Curator client.
   */
  @Override
  public void close() {
    // Stopping plugins first fires STOPPED events. This lets handlers clean up while the server
    // and Curator are still running.
    pluginManager.stopPlugins();
    pluginManager.unloadPlugins();
    // shutdownNow cancels calls in flight rather than waiting for them to finish.
    server.shutdownNow();
    channelFactory.shutdown();
    curator.close();
  }
}
