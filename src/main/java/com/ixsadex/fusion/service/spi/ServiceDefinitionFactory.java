package com.ixsadex.fusion.service.spi;

import com.ixsadex.fusion.service.client.channel.ChannelFactory;

import io.grpc.ServerServiceDefinition;

/**
 * Creates a gRPC service definition that is registered under getServiceName().
 */
public interface ServiceDefinitionFactory {

  String getServiceName();

  ServerServiceDefinition createServiceDefinition(ChannelFactory channelFactory);
}
