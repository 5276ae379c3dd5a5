package com.ixsadex.fusion.service.spi;

import io.grpc.HandlerRegistry;
import io.grpc.ServerServiceDefinition;
import io.grpc.util.MutableHandlerRegistry;

/**
 * The services this program's gRPC server serves. Services can be added while it runs; a service
 * with the name of an earlier one replaces it.
 */
public class ServiceCollator {

  private final MutableHandlerRegistry registry = new MutableHandlerRegistry();

  public void addService(ServerServiceDefinition service) {
    registry.addService(service);
  }

  public HandlerRegistry getRegistry() {
    return registry;
  }
}
