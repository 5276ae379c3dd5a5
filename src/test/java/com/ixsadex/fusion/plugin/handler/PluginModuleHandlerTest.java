/*
 * Tests the two plugin module handlers. The first test checks that each handler claims only its
 * own kind of module. The second drives the connector handler with a fake client manager that only
 * counts starts and records channels, and a resolver whose descriptor list the test swaps at will.
 * It checks that the plugin is started on a channel to the registered address, that the channel is
 * shut down when the descriptor goes away, and that starts resume when it returns. A free gRPC
 * port is put in system properties before any test runs.
 */
package com.ixsadex.fusion.plugin.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;
import com.ixsadex.fusion.plugin.PluginModule;
import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.service.FusionGrpcSystemProperties;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.client.descriptor.ServiceDescriptorResolver;
import com.ixsadex.fusion.service.spi.ConnectorClientManager;
import com.ixsadex.fusion.service.spi.GrpcPluginModule;
import com.ixsadex.fusion.service.spi.ServiceCollator;

import io.grpc.Channel;
import io.grpc.ManagedChannel;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pf4j.DefaultPluginDescriptor;
import org.pf4j.DefaultPluginManager;
import org.pf4j.PluginWrapper;

class PluginModuleHandlerTest {

  /**
   * The one registered remote instance; its host and port give the channel authority "localhost:1"
   * that the second test asserts.
   */
  private static final ServiceDescriptor REMOTE =
      new ServiceDescriptor("instance-1", new ServiceDescriptor.ServerAddress("localhost", 1));

  private final AtomicInteger starts = new AtomicInteger();
  /**
   * A concurrent set, because start is called off the test thread: the second test polls for the
   * counts instead of reading them at once.
   */
  private final Set<Channel> channels = ConcurrentHashMap.newKeySet();
  /**
   * Volatile so that the test thread's reassignment is seen by the thread that calls the resolver;
   * each call returns the list held at that moment.
   */
  private volatile List<ServiceDescriptor> registered = List.of(REMOTE);

  /**
   * Claims to be remote, and its start only records the call; no plugin code ever runs.
   */
  private final ConnectorClientManager manager = new ConnectorClientManager() {
    @Override
    public boolean isRemote() {
      return true;
    }

    @Override
    public void start(ConnectorPluginModule plugin, ExecutorService executor, Channel channel,
        BiConsumer<PluginModule, Throwable> onError, Consumer<PluginModule> onCompleted,
        PluginParsingComponentProvider parsingComponentProvider) {
      starts.incrementAndGet();
      channels.add(channel);
    }

    @Override
    public void stop(String pluginName) {
    }
  };

  /**
   * Only getServiceDescriptors is overridden, so the handler sees exactly the current value of
   * registered.
   */
  private final ServiceDescriptorResolver resolver = new ServiceDescriptorResolver(null) {
    @Override
    public List<ServiceDescriptor> getServiceDescriptors() {
      return registered;
    }
  };

  @BeforeAll
  static void freeGrpcPort() throws IOException {
    // Port 0 picks a free port; the socket is closed again before the port is used, so the port is
    // only probably still free. putIfAbsent keeps a port that was already configured.
    try (ServerSocket socket = new ServerSocket(0)) {
      System.getProperties().putIfAbsent(FusionGrpcSystemProperties.PORT_PROPERTY, String.valueOf(socket.getLocalPort()));
    }
  }

  @TempDir
  static Path dir;

  /**
   * The id is also used as the plugin class name; the wrapper has no class loader.
   */
  private static PluginWrapper wrapper(String id) {
    return new PluginWrapper(new DefaultPluginManager(dir),
        new DefaultPluginDescriptor(id, "", id, "1.0.0", "", "", ""), dir, null);
  }

  @Test
  void eachHandlerTakesOnlyItsOwnKind() {
    GrpcPlugin grpc = new GrpcPlugin(wrapper("grpc"));
    Connector connector = new Connector(wrapper("connector"));
    GrpcPluginModuleHandler grpcHandler = new GrpcPluginModuleHandler(new ChannelFactory(), new ServiceCollator(), null);
    ConnectorPluginModuleHandler connectorHandler = new ConnectorPluginModuleHandler(manager, new ChannelFactory(), resolver);

    assertTrue(grpcHandler.canHandle(grpc));
    assertFalse(grpcHandler.canHandle(connector));
    assertTrue(connectorHandler.canHandle(connector));
    assertFalse(connectorHandler.canHandle(grpc));
    // The gRPC handler casts a module it is given, so a connector module fails with
    // ClassCastException rather than being skipped.
    assertThrows(ClassCastException.class, () -> grpcHandler.handleStart(connector));
    // The connector handler is given a gRPC module; the test only requires that neither call
    // throws.
    connectorHandler.handleStart(grpc);
    connectorHandler.handleStop(grpc);
  }

  @Test
  void connectorPluginIsStartedAgainOnADescriptorThatLeftAndCameBack() throws InterruptedException {
    ConnectorPluginModuleHandler handler = new ConnectorPluginModuleHandler(manager, new ChannelFactory(), resolver);
    handler.handleStart(new Connector(wrapper("connector")));
    // Waits until exactly 20 starts have been recorded, all on channels to the one registered
    // address.
    await(() -> starts.get() == 20);
    assertEquals(Set.of("localhost:1"), channels.stream().map(Channel::authority).collect(Collectors.toSet()));

    registered = List.of();
    // Takes any recorded channel, since the set is unordered, and waits until emptying the
    // registration has shut it down.
    await(() -> ((ManagedChannel) channels.iterator().next()).isShutdown());
    registered = List.of(REMOTE);
    // Registering the descriptor again must bring 20 more starts, 40 in total.
    await(() -> starts.get() == 40);
  }

  private static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls up to 120 times, 100 ms apart, which is about 12 seconds. The final check makes a
    // timeout fail as an assertion.
    for (int i = 0; i < 120 && !condition.getAsBoolean(); i++) {
      Thread.sleep(100);
    }
    assertTrue(condition.getAsBoolean());
  }

  /**
   * Minimal concrete modules, one of each kind, for the handlers to accept or refuse.
   */
  public static class GrpcPlugin extends GrpcPluginModule {
    public GrpcPlugin(PluginWrapper wrapper) {
      super(wrapper);
    }
  }

  public static class Connector extends ConnectorPluginModule {
    public Connector(PluginWrapper wrapper) {
      super(wrapper);
    }

    @Override
    public String getType() {
      return "test";
    }
  }
}
