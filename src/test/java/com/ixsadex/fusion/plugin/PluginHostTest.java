/*
 * Integration test of PluginHost. A ZooKeeper test server is started, and two plugins are
 * described only by plugin.properties files in a temporary folder. The tests check the gRPC
 * service one plugin contributes and the health watch streams the connector plugin opens against
 * it. The static CHECKS and OPEN_WATCHES are filled by CountingHealth and polled by the tests.
 * Setup runs once for the class, so both tests share one host and one set of streams.
 */
package com.ixsadex.fusion.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.service.FusionGrpcSystemProperties;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.spi.GrpcPluginModule;
import com.ixsadex.fusion.service.spi.ServiceFactory;

import io.grpc.BindableService;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;
import io.grpc.Status;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthCheckResponse.ServingStatus;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.stub.ServerCallStreamObserver;
import io.grpc.stub.StreamObserver;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntPredicate;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.RetryOneTime;
import org.apache.curator.test.TestingServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pf4j.PluginState;
import org.pf4j.PluginWrapper;

/**
 * Starts the plug-in host on a ZooKeeper test server with two plugins in its folder: one serving
 * a counting health service as the connector service, and one connector plugin. A second
 * registered connector-service instance is down.
 */
class PluginHostTest {

  /**
   * Counts check calls across every CountingHealth instance, because the test cannot reach the
   * instance the plugin created.
   */
  static final AtomicInteger CHECKS = new AtomicInteger();
  /**
   * A concurrent set, because gRPC threads add and remove observers while the test thread reads
   * the size.
   */
  static final Set<StreamObserver<HealthCheckResponse>> OPEN_WATCHES = ConcurrentHashMap.newKeySet();

  static TestingServer zookeeper;
  static PluginHost host;

  @BeforeAll
  static void start(@TempDir Path plugins) throws Exception {
    try (ServerSocket socket = new ServerSocket(0)) {
      // The port is set only when absent, so a port given from outside wins; otherwise the one
      // free port found by binding 0 is used.
      System.getProperties().putIfAbsent(FusionGrpcSystemProperties.PORT_PROPERTY, String.valueOf(socket.getLocalPort()));
    }
    zookeeper = new TestingServer();
    addPlugin(plugins, "connector-service-plugin", ConnectorServicePlugin.class);
    addPlugin(plugins, "test-connector", TestConnector.class);
    host = new PluginHost(plugins, zookeeper.getConnectString());
    try (CuratorFramework curator = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
      curator.start();
      // An id the handler's instance map iterates before the live one's, so a poll that stops at it shows.
      curator.create().creatingParentsIfNeeded().forPath("/fusion/services/connector-service/down-3", "localhost:1".getBytes());
    }
  }

  @AfterAll
  static void stop() throws IOException {
    host.close();
    zookeeper.close();
  }

  private static void addPlugin(Path plugins, String id, Class<?> pluginClass) throws IOException {
    // Each plugin gets a directory named by its id, holding only the properties that give its id,
    // class and version.
    Path dir = Files.createDirectories(plugins.resolve(id));
    Files.writeString(dir.resolve("plugin.properties"),
        "plugin.id=" + id + "\nplugin.class=" + pluginClass.getName() + "\nplugin.version=1.0.0\n");
  }

  @Test
  void grpcPluginServiceIsServedAndRegistered() throws Exception {
    ManagedChannel channel = ManagedChannelBuilder.forAddress("localhost", FusionGrpcSystemProperties.GRPC_SERVER_PORT)
        .usePlaintext().build();
    try {
      // A SERVING reply together with a count above zero shows that the plugin's CountingHealth
      // answered this call.
      HealthCheckResponse response = HealthGrpc.newBlockingStub(channel).check(HealthCheckRequest.getDefaultInstance());
      assertEquals(ServingStatus.SERVING, response.getStatus());
      assertTrue(CHECKS.get() > 0, "the plugin's service answered");
    } finally {
      channel.shutdownNow();
    }
    // The service is expected to register one node named host:port whose data is that same
    // address.
    String address = FusionGrpcSystemProperties.GRPC_SERVICES_HOSTNAME + ":" + FusionGrpcSystemProperties.GRPC_SERVER_PORT;
    try (CuratorFramework curator = CuratorFrameworkFactory.newClient(zookeeper.getConnectString(), new RetryOneTime(100))) {
      curator.start();
      assertTrue(curator.getChildren().forPath("/fusion/services/connector-service").contains(address));
      assertEquals(address, new String(curator.getData().forPath("/fusion/services/connector-service/" + address)));
    }
  }

  @Test
  void connectorPluginGetsStreamsWithinAPollAndStopEndsThem() throws Exception {
    // Waits until exactly 20 watch streams are open.
    awaitOpenWatches(n -> n == 20);
    host.getPluginManager().stopPlugin("test-connector");
    assertEquals(PluginState.STOPPED, host.getPluginManager().getPlugin("test-connector").getPluginState());
    // Stopping the plugin must cancel every stream; the cancel handlers empty the set.
    awaitOpenWatches(n -> n == 0);
    host.getPluginManager().startPlugin("test-connector");
    awaitOpenWatches(n -> n == 20);
    // Streams that the service fails on the shared local channel start again on the next poll, each time.
    for (int round = 0; round < 2; round++) {
      // A copy is iterated because entries are removed. Each watch is removed before it is failed,
      // so the count drops and then returns to 20 only through new streams. Two rounds show the
      // recovery repeats.
      List.copyOf(OPEN_WATCHES).forEach(watch -> {
        OPEN_WATCHES.remove(watch);
        watch.onError(Status.UNAVAILABLE.asException());
      });
      awaitOpenWatches(n -> n == 20);
    }
  }

  private static void awaitOpenWatches(IntPredicate expected) throws InterruptedException {
    // Polls up to 150 times at 100 ms, about 15 s, then asserts once more so a failure reports the
    // last size.
    for (int i = 0; i < 150 && !expected.test(OPEN_WATCHES.size()); i++) {
      Thread.sleep(100);
    }
    assertTrue(expected.test(OPEN_WATCHES.size()), "open streams: " + OPEN_WATCHES.size());
  }

  /**
   * Registers its service under "connector-service", the same name as the ZooKeeper path checked
   * above.
   */
  public static class ConnectorServicePlugin extends GrpcPluginModule {
    public ConnectorServicePlugin(PluginWrapper wrapper) {
      super(wrapper);
    }

    @Override
    public Iterable<? extends ServiceFactory> loadServiceFactories() {
      return List.of(new ServiceFactory() {
        @Override
        public String getServiceName() {
          return "connector-service";
        }

        @Override
        public BindableService createService(ChannelFactory channelFactory) {
          return new CountingHealth();
        }
      });
    }
  }

  /**
   * A minimal connector plugin whose only behaviour is its type, "test".
   */
  public static class TestConnector extends ConnectorPluginModule {
    public TestConnector(PluginWrapper wrapper) {
      super(wrapper);
    }

    @Override
    public String getType() {
      return "test";
    }
  }

  static class CountingHealth extends HealthGrpc.HealthImplBase {
    @Override
    public void check(HealthCheckRequest request, StreamObserver<HealthCheckResponse> observer) {
      CHECKS.incrementAndGet();
      observer.onNext(HealthCheckResponse.newBuilder().setStatus(ServingStatus.SERVING).build());
      observer.onCompleted();
    }

    @Override
    public void watch(HealthCheckRequest request, StreamObserver<HealthCheckResponse> observer) {
      // The observer is added before the reply is sent. The cast works because gRPC gives server
      // methods a ServerCallStreamObserver, and its cancel handler removes the stream when the
      // client ends it. The stream is never completed, so it stays open.
      OPEN_WATCHES.add(observer);
      ((ServerCallStreamObserver<HealthCheckResponse>) observer).setOnCancelHandler(() -> OPEN_WATCHES.remove(observer));
      observer.onNext(HealthCheckResponse.newBuilder().setStatus(ServingStatus.SERVING).build());
    }
  }
}
