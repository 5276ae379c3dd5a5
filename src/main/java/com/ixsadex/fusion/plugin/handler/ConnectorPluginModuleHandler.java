/*
 * Connects started connector plugins to every connector-service instance found in a service
 * registry. A single scheduled thread polls the resolver every five seconds. Each poll drops
 * channel instances whose channel has shut down or whose descriptor has disappeared. It then opens
 * a channel instance for each new descriptor id and starts each known plugin type on each
 * instance. handleStart and handleStop only update the shared plugins map and the connected plugin
 * types, so a newly started plugin connects on the next poll. Each channel instance runs a
 * configurable number of client streams per plugin. Any stream that errors or completes shuts the
 * whole instance down, which lets the next poll rebuild it.
 */
package com.ixsadex.fusion.plugin.handler;

import com.google.common.collect.Maps;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.ext.logging.wrappers.ThreadFactoryMDC;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingModule;
import com.ixsadex.fusion.plugin.PluginModule;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.service.FusionGrpcSystemProperties;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.descriptor.ServiceDescriptorResolver;
import com.ixsadex.fusion.service.spi.ConnectorClientManager;

import io.grpc.Channel;
import io.grpc.ConnectivityState;
import io.grpc.ManagedChannel;
import io.grpc.StatusRuntimeException;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.IntStream;

import javax.inject.Inject;

import org.pf4j.Plugin;
import org.pf4j.PluginState;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConnectorPluginModuleHandler implements PluginModuleHandler {

  private static final Logger logger = LoggerFactory.getLogger(ConnectorPluginModuleHandler.class);
  private static String STREAMS_PROP = "com.ixsadex.fusion.connector.plugin.streams";
  /**
   * Read once at class load from a system property and defaults to 20. A non-numeric value throws
   * NumberFormatException and the class fails to initialize.
   */
  private static int NUM_STREAMS = Integer.parseInt(System.getProperty(STREAMS_PROP, "20"));

  private final ConnectorClientManager pluginClient;

  /**
   * A single thread means polls never overlap. run() is also synchronized for callers outside this
   * scheduler.
   */
  private final ScheduledExecutorService scheduledServiceRegistryExecutor = Executors
      .newSingleThreadScheduledExecutor(new ThreadFactoryMDC("conn-rpc-registry-watcher-%d"));
  private final AtomicReference<Channel> serviceRegistryChannel = new AtomicReference<>();

  // Keep track of the current ConnectorClientChannelInstance instances
  private final ConcurrentMap<String, ConnectorClientChannelInstance> connClientInstances =
      new ConcurrentHashMap<>();

  private final ChannelFactory channelFactory;
  private ServiceDescriptorResolver serviceDescriptorResolver;

  /**
   * One per connector-service descriptor. It owns a channel and the set of plugin types that
   * currently have streams open on that channel.
   */
  private static class ConnectorClientChannelInstance {
    private final ServiceDescriptor pluginApiDescriptor;
    private final ConcurrentMap<String, ConnectorPluginModule> connectedPlugins = Maps.newConcurrentMap();

    private final ConnectorClientManager pluginClient;
    private final ChannelFactory channelFactory;
    private final BiConsumer<PluginModule, Throwable> errorListener;
    private final Consumer<PluginModule> completedListener;
    private final boolean useLocalChannel;
    private Channel channel;
    private final AtomicBoolean isShutdown = new AtomicBoolean();
    private final PluginParsingComponentProvider parsingComponentProvider;
    private final int numStreams = NUM_STREAMS;

    ConnectorClientChannelInstance(
        ChannelFactory channelFactory,
        ConnectorClientManager pluginClient,
        ServiceDescriptor pluginApiDescriptor,
        PluginParsingComponentProvider parsingComponentProvider
    ) {
      this.channelFactory = channelFactory;
      this.pluginClient = pluginClient;
      this.pluginApiDescriptor = pluginApiDescriptor;

      // Both listeners shut the whole instance down. One failing or finishing stream therefore
      // ends the channel for every plugin connected through it.
      this.errorListener = (plugin, ex) -> {
        logger.error(String.format("Plugin error; shutting down channel: %s", plugin), ex);
        shutdown();
      };
      this.completedListener = (plugin) -> {
        logger.info(String.format("Plugin completed; shutting down channel: %s", plugin));
        shutdown();
      };

      this.parsingComponentProvider = parsingComponentProvider;

      // The API counts as local only when both the host and the port match this process's own gRPC
      // host and port settings. Matching the host but on a different port is treated as remote.
      boolean apiIsLocal =
          pluginApiDescriptor.getAddress().getAddress()
              .equals(FusionGrpcSystemProperties.GRPC_SERVICES_HOSTNAME)
              && pluginApiDescriptor
              .getAddress()
              .getPort()
              == FusionGrpcSystemProperties.GRPC_SERVER_PORT;

      // configure the gRPC channel manager used to open or connect to a channel for the
      // plugin connector-client to send data to the connector-service
      this.useLocalChannel = !pluginClient.isRemote() && apiIsLocal;
      logger.info("useLocalChannel={}", useLocalChannel);
    }

    /**
     * Must run before startPluginIfNeeded, which hands this channel to every stream. A remote API
     * gets a new channel for each instance, while a local one reuses the factory's local channel.
     */
    private void startup() {
      if (useLocalChannel) {
        this.channel = channelFactory.getLocalChannel();
      } else {
        ServiceDescriptor.ServerAddress address = pluginApiDescriptor.getAddress();
        this.channel = channelFactory.newChannel(address.getAddress(), address.getPort());
      }
    }

    /**
     * compareAndSet lets only the first of several streams reporting at once do the shutdown, until
     * a plugin is started again. The shared local channel is left open.
     */
    private void shutdown() {
      if (isShutdown.compareAndSet(false, true)) {
        if (useLocalChannel) {
          logger.debug("Using shared local channel; shutdown() not needed.");
        } else {
          ((ManagedChannel) channel).shutdownNow();
          try {
            ((ManagedChannel) channel).awaitTermination(1, TimeUnit.SECONDS);
          } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            logger.warn("Interrupted while shutting down channel", e);
          }
        }
        // Emptying the map lets a later startPluginIfNeeded reconnect these plugin types. A remote
        // channel that is now shut down is removed by the next poll instead.
        connectedPlugins.clear();
      }
    }

    /**
     * Keyed by plugin type, so a type is started at most once per instance until shutdown or
     * removal clears it. Clearing isShutdown re-arms the one-time shutdown.
     */
    private void startPluginIfNeeded(ConnectorPluginModule plugin) {
      if (!connectedPlugins.containsKey(plugin.getType())) {
        isShutdown.set(false);
        ThreadFactory threadFactory = new ThreadFactoryMDC("plugin-" + plugin.getType() + "-%d");
        // Each plugin gets its own pool, sized to match the number of streams, so every stream can
        // hold a thread.
        ExecutorService executor = Executors.newFixedThreadPool(NUM_STREAMS, threadFactory);

        Consumer<PluginModule> completed =
            (pi) -> {
              // shut down this plugin's executor before notifying the listener
              MoreExecutors.shutdownAndAwaitTermination(executor, 1, TimeUnit.SECONDS);
              completedListener.accept(pi);
            };

        BiConsumer<PluginModule, Throwable> errored =
            (pi, ex) -> {
              MoreExecutors.shutdownAndAwaitTermination(executor, 1, TimeUnit.SECONDS);
              errorListener.accept(pi, ex);
            };

        // rangeClosed(1, numStreams) calls start numStreams times, for example 20 streams on the
        // default setting. All streams share the executor, the channel and the listeners, and the
        // counter value is not passed on.
        IntStream.rangeClosed(1, numStreams)
            .forEach(
                (counter) ->
                    pluginClient.start(
                        plugin, executor, channel, errored, completed, parsingComponentProvider));
        connectedPlugins.put(plugin.getType(), plugin);
        logger.info("{} -OK-> [{}] connections to channel [{}]", plugin.getType(), numStreams, channel.authority());
      }
    }

    private void removeStoppedPluginIfNeeded(ConnectorPluginModule plugin) {
      // An entry is removed only if its wrapper already reports STOPPED. Otherwise it stays in the
      // map, and the type is not restarted on this instance.
      if (connectedPlugins.containsKey(plugin.getType()) &&
              connectedPlugins.get(plugin.getType()).getWrapper().getPluginState() == PluginState.STOPPED) {
        connectedPlugins.remove(plugin.getType());
        logger.info("Plugin '{}' was stopped. Connections were removed", plugin.getType());
      }
    }
  }

  /**
   * Connector plugin modules that were started, keyed by type
   */
  private final ConcurrentMap<String, ConnectorPluginModule> plugins = Maps.newConcurrentMap();
  private final PluginParsingComponentProvider parsingComponentProvider;

  @Inject
  public ConnectorPluginModuleHandler(
      ConnectorClientManager pluginClient,
      ChannelFactory channelFactory,
      ServiceDescriptorResolver serviceDescriptorResolver) {
    // The registry poll starts five seconds after construction and then repeats every five
    // seconds.
    this.pluginClient = pluginClient;
    this.channelFactory = channelFactory;
    this.serviceDescriptorResolver = serviceDescriptorResolver;

    // poll the service registry periodically and create new ConnectorClient instances
    scheduledServiceRegistryExecutor.scheduleAtFixedRate(
        this::doRunAndReschedule, 5, 5, TimeUnit.SECONDS);

    // Uses its own injector built only from PluginParsingModule, and every channel instance shares
    // the provider it yields.
    Injector injector = Guice.createInjector(new PluginParsingModule());
    parsingComponentProvider = injector.getInstance(PluginParsingComponentProvider.class);
  }

  private void doRunAndReschedule() {
    // Catching every Exception matters here. A task that threw from scheduleAtFixedRate would have
    // all its later runs suppressed, and registry discovery would stop.
    try {
      run();
    } catch (Exception e) {
      // The full stack trace is logged only when debug is enabled. Otherwise the log shows the
      // gRPC status for a StatusRuntimeException, or the exception message for anything else.
      if (logger.isDebugEnabled()) {
        logger.error("Problem discovering connector-services", e); // full stack trace only on DEBUG
      } else {
        if (e instanceof StatusRuntimeException) {
          logger.error("Problem discovering connector-services: {}", ((StatusRuntimeException) e).getStatus());
        } else {
          logger.error("Problem discovering connector-services: {}", e.getMessage());
        }
      }
    }
  }

  private synchronized void run() {
    List<ServiceDescriptor> connectorPluginApiDescriptors = serviceDescriptorResolver.getServiceDescriptors();

    // for descriptors in the connClientInstances which have failed, remove
    connClientInstances.forEach(
        (key, value) -> {
          ManagedChannel mch = (ManagedChannel) value.channel;
          // getState(true) also asks an idle channel to start connecting. A channel that reports
          // SHUTDOWN, for example after a plugin error, is removed without calling shutdown again.
          if (mch.getState(true).equals(ConnectivityState.SHUTDOWN)) {
            logger.info("Removing terminated channel for connector-service instance: {}", key);
            connClientInstances.remove(key);
          } else if (connectorPluginApiDescriptors.stream().noneMatch(descriptor -> key.equals(descriptor.getId()))) {
            logger.info("Removing channel for connector-service instance {} because it is no longer registered", key);
            value.shutdown();
            connClientInstances.remove(key);
          }
        });

    // now iterate the discovered plugin api descriptors and start plugins
    connectorPluginApiDescriptors.forEach(
        descriptor -> {
          // The key is the descriptor id, so an id that keeps its instance is not reconnected even
          // if its address changed.
          if (!connClientInstances.containsKey(descriptor.getId())) {
            ConnectorClientChannelInstance connClientInst =
                new ConnectorClientChannelInstance(
                    channelFactory,
                    pluginClient,
                    descriptor,
                    parsingComponentProvider);
              // startup runs before the instance goes into the map, so the plugin loop below never
              // sees an instance without a channel.
              connClientInst.startup();
            connClientInstances.put(descriptor.getId(), connClientInst);
          }
        });

    // now start any plugins not yet connected on each channel instance
    plugins
        .values()
        .forEach(
            p -> connClientInstances.values()
                .forEach(
                    cs -> cs.startPluginIfNeeded(p)));
  }

  @Override
  public boolean canHandle(Plugin plugin) {
    return plugin instanceof ConnectorPluginModule;
  }

  @Override
  public void handleStart(Plugin plugin) {
    // Anything that is not a connector plugin module is logged and ignored.
    if (!(plugin instanceof ConnectorPluginModule)) {
      logger.warn(
          "Can not handle '{}', not an instance of ConnectorPluginModule",
          plugin.getWrapper().getPluginId());
      return;
    }

    final ConnectorPluginModule pluginModule = (ConnectorPluginModule) plugin;
    // Keyed by type, so a second plugin of the same type replaces the first. Streams open only on
    // the next poll.
    plugins.put(pluginModule.getType(), pluginModule);
  }

  @Override
  public void handleStop(Plugin plugin) {
    if (!(plugin instanceof ConnectorPluginModule)) {
      logger.warn(
          "Can not handle '{}', not an instance of ConnectorPluginModule",
          plugin.getWrapper().getPluginId());
      return;
    }

    final ConnectorPluginModule pluginModule = (ConnectorPluginModule) plugin;
    logger.info("Stopping Plugin module {}", pluginModule.getName());
    // The client is stopped by plugin name, while both maps here are keyed by plugin type.
    pluginClient.stop(pluginModule.getName());
    connClientInstances.values().forEach( cs -> cs.removeStoppedPluginIfNeeded(pluginModule) );
    // Removing the type keeps later polls from starting it again on any instance.
    plugins.remove(pluginModule.getType());
  }
}
