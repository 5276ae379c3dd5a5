/*
 * Lists connector-service instances by reading each child node under the service's registry path.
 * Each child's data is parsed as host:port into a ServiceDescriptor, and the child's name becomes
 * the id.
 */
package com.ixsadex.fusion.service.client.descriptor;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.imps.CuratorFrameworkState;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.KeeperException;

/**
 * Reads the registered instances of the connector service from the registry in ZooKeeper.
 */
public class ServiceDescriptorResolver {

  public static final String CONNECTOR_SERVICE_NAME = "connector-service";

  private final CuratorFramework curator;

  @Inject
  public ServiceDescriptorResolver(CuratorFramework curator) {
    this.curator = curator;
  }

  /**
   * Empty when the service has no registry node yet or the Curator client is closed.
   */
  public List<ServiceDescriptor> getServiceDescriptors() {
    List<ServiceDescriptor> descriptors = new ArrayList<>();
    // This check comes first so that a client that is closed or not yet started yields an empty
    // list instead of an exception.
    if (curator.getState() != CuratorFrameworkState.STARTED) {
      return descriptors;
    }
    String servicePath = ZKPaths.makePath(ServiceDescriptor.REGISTRY_ROOT, CONNECTOR_SERVICE_NAME);
    try {
      for (String id : curator.getChildren().forPath(servicePath)) {
        String hostPort = new String(curator.getData().forPath(ZKPaths.makePath(servicePath, id)), StandardCharsets.UTF_8);
        int colon = hostPort.lastIndexOf(':');
        descriptors.add(new ServiceDescriptor(id, new ServiceDescriptor.ServerAddress(
            hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)))));
      }
    } catch (KeeperException.NoNodeException e) {
      // A child removed between getChildren and getData also raises NoNodeException. That ends the
      // loop and returns only the descriptors read so far.
      return descriptors;
    } catch (Exception e) {
      throw new IllegalStateException("Cannot read " + servicePath + " from the service registry", e);
    }
    return descriptors;
  }
}
