// Stands in for the connector service client that runs connector plugins' streams against the connector service; each stream here is gRPC's standard health watch on the channel.
package com.ixsadex.fusion.service.client;

import com.ixsadex.fusion.connector.plugin.api.plugin.ConnectorPluginModule;
import com.ixsadex.fusion.connector.plugin.ext.parsing.plugin.PluginParsingComponentProvider;
import com.ixsadex.fusion.plugin.PluginModule;
import com.ixsadex.fusion.service.spi.ConnectorClientManager;

import io.grpc.Channel;
import io.grpc.health.v1.HealthCheckRequest;
import io.grpc.health.v1.HealthCheckResponse;
import io.grpc.health.v1.HealthGrpc;
import io.grpc.stub.ClientCallStreamObserver;
import io.grpc.stub.ClientResponseObserver;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Plugins run in this process, so it is never remote. stop(name) cancels that plugin's streams
 * and reports completion once per onCompleted listener; a stream that fails otherwise, or cannot
 * start because the executor is shut down, reports onError.
 */
public class ConnectorServiceClient implements ConnectorClientManager {

  private static final Logger LOG = LoggerFactory.getLogger(ConnectorServiceClient.class);

  private final ConcurrentMap<String, List<Stream>> streams = new ConcurrentHashMap<>();

  @Override
  public boolean isRemote() {
    return false;
  }

  @Override
  public void start(ConnectorPluginModule plugin, ExecutorService executor, Channel channel,
      BiConsumer<PluginModule, Throwable> onError, Consumer<PluginModule> onCompleted,
      PluginParsingComponentProvider parsingComponentProvider) {
    Stream stream = new Stream(plugin, channel, onError, onCompleted);
    streams.computeIfAbsent(plugin.getName(), name -> new CopyOnWriteArrayList<>()).add(stream);
    try {
      executor.execute(() -> HealthGrpc.newStub(channel).watch(HealthCheckRequest.getDefaultInstance(), stream));
    } catch (RejectedExecutionException e) {
      stream.onError(e);
    }
  }

  @Override
  public void stop(String pluginName) {
    List<Stream> stopped = streams.remove(pluginName);
    if (stopped != null) {
      LOG.info("Stopping {} streams of plugin {}", stopped.size(), pluginName);
      stopped.forEach(Stream::cancel);
      stopped.stream().map(s -> s.onCompleted).distinct()
          .forEach(onCompleted -> onCompleted.accept(stopped.get(0).plugin));
    }
  }

  private class Stream implements ClientResponseObserver<HealthCheckRequest, HealthCheckResponse> {
    private final ConnectorPluginModule plugin;
    private final Channel channel;
    private final BiConsumer<PluginModule, Throwable> onError;
    private final Consumer<PluginModule> onCompleted;
    private volatile ClientCallStreamObserver<HealthCheckRequest> call;
    private volatile boolean stopped;

    Stream(ConnectorPluginModule plugin, Channel channel, BiConsumer<PluginModule, Throwable> onError,
        Consumer<PluginModule> onCompleted) {
      this.plugin = plugin;
      this.channel = channel;
      this.onError = onError;
      this.onCompleted = onCompleted;
    }

    @Override
    public void beforeStart(ClientCallStreamObserver<HealthCheckRequest> requestStream) {
      call = requestStream;
      if (stopped) {
        requestStream.cancel("plugin stopped", null);
      }
    }

    @Override
    public void onNext(HealthCheckResponse response) {
      if (!stopped) {
        LOG.info("Stream of plugin {} open on {}: {}", plugin.getName(), channel.authority(), response.getStatus());
      }
    }

    @Override
    public void onError(Throwable t) {
      if (!stopped) {
        List<Stream> own = streams.get(plugin.getName());
        if (own != null) {
          own.remove(this);
        }
        onError.accept(plugin, t);
      }
    }

    @Override
    public void onCompleted() {
      if (!stopped) {
        onError.accept(plugin, new IllegalStateException("Health stream ended by the server"));
      }
    }

    void cancel() {
      stopped = true;
      if (call != null) {
        call.cancel("plugin stopped", null);
      }
    }
  }
}
