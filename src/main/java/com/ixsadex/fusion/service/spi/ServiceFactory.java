package com.ixsadex.fusion.service.spi;

import com.ixsadex.fusion.service.client.channel.ChannelFactory;

import io.grpc.BindableService;

/**
 * Creates a gRPC service that is registered under getServiceName().
 */
public interface ServiceFactory {

  String getServiceName();

  /**
   * The channel factory lets the service call other services.
   */
  BindableService createService(ChannelFactory channelFactory);
}
