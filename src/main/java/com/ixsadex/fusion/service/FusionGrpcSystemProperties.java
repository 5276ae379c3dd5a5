package com.ixsadex.fusion.service;

/**
 * Host name and port of this program's gRPC server, read once from system properties. The host
 * name is what the service registry records for the services served here.
 */
public class FusionGrpcSystemProperties {

  public static final String HOSTNAME_PROPERTY = "fusion.grpc.host";
  public static final String PORT_PROPERTY = "fusion.grpc.port";

  public static final String GRPC_SERVICES_HOSTNAME = System.getProperty(HOSTNAME_PROPERTY, "localhost");
  public static final int GRPC_SERVER_PORT = Integer.getInteger(PORT_PROPERTY, 8771);

  private FusionGrpcSystemProperties() {
  }
}
