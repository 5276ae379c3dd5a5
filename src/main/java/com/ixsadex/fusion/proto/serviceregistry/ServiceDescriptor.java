/*
 * Plain value pair of an instance id and its server address. Neither class validates its fields.
 */
package com.ixsadex.fusion.proto.serviceregistry;

/**
 * One registered instance of a service. In ZooKeeper it is the node
 * REGISTRY_ROOT/&lt;service name&gt;/&lt;id&gt; holding "host:port".
 */
public class ServiceDescriptor {

  /**
   * Every registry path is built beneath this root, for example
   * /fusion/services/connector-service/localhost:8771.
   */
  public static final String REGISTRY_ROOT = "/fusion/services";

  private final String id;
  private final ServerAddress address;

  public ServiceDescriptor(String id, ServerAddress address) {
    this.id = id;
    this.address = address;
  }

  public String getId() {
    return id;
  }

  public ServerAddress getAddress() {
    return address;
  }

  public static class ServerAddress {
    private final String address;
    private final int port;

    public ServerAddress(String address, int port) {
      this.address = address;
      this.port = port;
    }

    public String getAddress() {
      return address;
    }

    public int getPort() {
      return port;
    }

    @Override
    public String toString() {
      return address + ":" + port;
    }
  }
}
