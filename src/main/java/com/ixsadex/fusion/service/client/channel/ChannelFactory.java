package com.ixsadex.fusion.service.client.channel;

import com.ixsadex.fusion.service.FusionGrpcSystemProperties;

import io.grpc.Channel;
import io.grpc.ManagedChannel;
import io.grpc.ManagedChannelBuilder;

/**
 * Plaintext gRPC channels. The local channel, to this program's gRPC server, is created once and
 * shared; shutdown() closes it.
 */
public class ChannelFactory {

  private ManagedChannel localChannel;

  public synchronized Channel getLocalChannel() {
    if (localChannel == null) {
      localChannel = (ManagedChannel) newChannel(
          FusionGrpcSystemProperties.GRPC_SERVICES_HOSTNAME, FusionGrpcSystemProperties.GRPC_SERVER_PORT);
    }
    return localChannel;
  }

  public Channel newChannel(String host, int port) {
    return ManagedChannelBuilder.forAddress(host, port).usePlaintext().build();
  }

  public synchronized void shutdown() {
    if (localChannel != null) {
      localChannel.shutdownNow();
    }
  }
}
