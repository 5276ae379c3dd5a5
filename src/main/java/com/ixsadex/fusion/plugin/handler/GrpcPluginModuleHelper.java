package com.ixsadex.fusion.plugin.handler;

import com.ixsadex.fusion.proto.serviceregistry.ServiceDescriptor;
import com.ixsadex.fusion.service.FusionGrpcSystemProperties;
import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.spi.ServiceCollator;
import com.ixsadex.fusion.service.spi.ServiceDefinitionFactory;
import com.ixsadex.fusion.service.spi.ServiceFactory;

import io.grpc.ServerServiceDefinition;

import java.nio.charset.StandardCharsets;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.utils.ZKPaths;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;

/**
 * Serves a plugin's service on this program's gRPC server and registers it in the service
 * registry under its service name, as an ephemeral node whose id and data are this server's
 * "host:port". A service already registered from this server is left as it is.
 */
public class GrpcPluginModuleHelper {

  private GrpcPluginModuleHelper() {
  }

  public static void registerService(ChannelFactory channelFactory, ServiceFactory factory,
      ServiceCollator collator, CuratorFramework curator) {
    register(factory.getServiceName(), factory.createService(channelFactory).bindService(), collator, curator);
  }

  public static void registerServiceDefinition(ChannelFactory channelFactory, ServiceDefinitionFactory factory,
      ServiceCollator collator, CuratorFramework curator) {
    register(factory.getServiceName(), factory.createServiceDefinition(channelFactory), collator, curator);
  }

  private static void register(String serviceName, ServerServiceDefinition definition,
      ServiceCollator collator, CuratorFramework curator) {
    collator.addService(definition);
    String address = new ServiceDescriptor.ServerAddress(
        FusionGrpcSystemProperties.GRPC_SERVICES_HOSTNAME, FusionGrpcSystemProperties.GRPC_SERVER_PORT).toString();
    String path = ZKPaths.makePath(ServiceDescriptor.REGISTRY_ROOT, serviceName, address);
    try {
      curator.create().creatingParentContainersIfNeeded().withMode(CreateMode.EPHEMERAL)
          .forPath(path, address.getBytes(StandardCharsets.UTF_8));
    } catch (KeeperException.NodeExistsException e) {
      // registered by an earlier start of this server's plugin
    } catch (Exception e) {
      throw new IllegalStateException("Cannot register " + path + " in the service registry", e);
    }
  }
}
