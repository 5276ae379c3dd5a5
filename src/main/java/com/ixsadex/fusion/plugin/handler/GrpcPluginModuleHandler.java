/*
 * Makes the gRPC services from a gRPC plugin module available when the module starts. Each service
 * factory, and then each service definition factory, is passed with the shared channel factory,
 * service collator and Curator client to GrpcPluginModuleHelper for registration. Stopping a
 * module only writes a log line.
 */
package com.ixsadex.fusion.plugin.handler;

import com.ixsadex.fusion.service.client.channel.ChannelFactory;
import com.ixsadex.fusion.service.spi.GrpcPluginModule;
import com.ixsadex.fusion.service.spi.ServiceCollator;
import com.ixsadex.fusion.service.spi.ServiceDefinitionFactory;
import com.ixsadex.fusion.service.spi.ServiceFactory;

import javax.inject.Inject;

import org.apache.curator.framework.CuratorFramework;
import org.pf4j.Plugin;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrpcPluginModuleHandler implements PluginModuleHandler {

    private static final Logger logger = LoggerFactory.getLogger(GrpcPluginModuleHandler.class);

    private final ServiceCollator serviceCollator;
    private final CuratorFramework curatorFramework;
    private final ChannelFactory channelFactory;

    @Inject
    public GrpcPluginModuleHandler(ChannelFactory channelFactory, ServiceCollator serviceCollator, CuratorFramework curatorFramework) {
        this.channelFactory = channelFactory;
        this.serviceCollator = serviceCollator;
        this.curatorFramework = curatorFramework;
    }

    @Override
    public boolean canHandle(Plugin plugin) {
        return plugin instanceof GrpcPluginModule;
    }

    @Override
    public void handleStart(final Plugin plugin) {
        // The cast has no check, so callers must have checked canHandle first. Any other plugin
        // throws ClassCastException here.
        final GrpcPluginModule pluginModule = (GrpcPluginModule) plugin;
        for (final ServiceFactory serviceFactory : pluginModule.loadServiceFactories()) {
            logger.info("Loading service '" + serviceFactory.getServiceName() + "' from module '" + pluginModule.getName() + "'");
            GrpcPluginModuleHelper.registerService(channelFactory, serviceFactory, serviceCollator, curatorFramework);
        }

        // Runs after all plain service factories have been registered.
        for (final ServiceDefinitionFactory serviceDefinitionFactory : pluginModule.loadServiceDefinitionFactories()) {
            logger.info("Loading service '" + serviceDefinitionFactory.getServiceName() + "' from module '" + pluginModule.getName() + "'");
            GrpcPluginModuleHelper.registerServiceDefinition(channelFactory, serviceDefinitionFactory, serviceCollator, curatorFramework);
        }
    }

    @Override
    public void handleStop(final Plugin plugin) {
        // Only logs, and nothing registered in handleStart is unregistered here.
        logger.info("Stopping plugin: {}", plugin);
    }
}
