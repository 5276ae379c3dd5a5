/*
 * Starts a Grizzly HTTP server running a Jersey application, then a plug-in host, and registers a
 * shutdown hook for each. main fixes apollo.home and var.dir as system properties before anything
 * else runs, so later readers of those properties see the defaults. startServer builds the
 * application from four resource classes, a request filter, providers and two binders. Binder
 * supplies the constructor arguments of the served classes, mostly as one shared instance each,
 * while the authorization context and the parser info are made per request.
 */
package com.ixsadex.apollo;

import com.codahale.metrics.MetricRegistry;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ixsadex.apollo.client.FusionClient;
import com.ixsadex.apollo.client.LocalFusionClient;
import com.ixsadex.apollo.common.models.FusionApp;
import com.ixsadex.apollo.component.AppComponent;
import com.ixsadex.apollo.component.CollectionComponent;
import com.ixsadex.apollo.component.FusionAppCache;
import com.ixsadex.apollo.component.SearchClusterComponent;
import com.ixsadex.apollo.component.solr.SolrAuthorizationComponent;
import com.ixsadex.apollo.component.solr.SolrSettings;
import com.ixsadex.apollo.config.ConfigResourceLoaderFactory;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.pipeline.parse.Parsers;
import com.ixsadex.apollo.pipeline.parse.api.ParserConfig;
import com.ixsadex.apollo.pipeline.parse.internal.ParserFactory;
import com.ixsadex.apollo.resources.AppResource;
import com.ixsadex.apollo.resources.ParserResource;
import com.ixsadex.apollo.resources.ParserTemplateResource;
import com.ixsadex.apollo.resources.SolrProxyResource;
import com.ixsadex.apollo.rest.AuthorizationContextFilter;
import com.ixsadex.apollo.rest.ParserContextAdditionalInfo;
import com.ixsadex.apollo.rest.RESTErrorMapper;
import com.ixsadex.apollo.rest.providers.ParserContextAdditionalInfoProvider;
import com.ixsadex.apollo.rest.providers.RawResponseMessageBodyProvider;
import com.ixsadex.apollo.rest.security.AccessDeniedExceptionMapper;
import com.ixsadex.apollo.rest.security.AuthorizationContextFactory;
import com.ixsadex.apollo.security.AuthorizationContext;
import com.ixsadex.apollo.security.KeyRingProvider;
import com.ixsadex.apollo.service.ServiceInstanceFactory;
import com.ixsadex.apollo.solr.query.SolrQueryHelper;
import com.ixsadex.apollo.store.ItemReadWriteStore;
import com.ixsadex.fusion.plugin.PluginHost;

import java.io.IOException;
import java.net.URI;

import javax.inject.Singleton;
import javax.ws.rs.core.GenericType;
import javax.ws.rs.ext.ExceptionMapper;

import org.glassfish.grizzly.http.server.HttpServer;
import org.glassfish.jersey.grizzly2.httpserver.GrizzlyHttpServerFactory;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.process.internal.RequestScoped;
import org.glassfish.jersey.server.ResourceConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the REST API server and the plug-in host. Settings are system properties: apollo.port
 * (default 8765), apollo.home (default the working directory) and var.dir (default
 * apollo.home/var).
 */
public class Main {

    private static final Logger LOG = LoggerFactory.getLogger(Main.class);

    public static final String PORT_PROPERTY = "apollo.port";

    public static void main(String[] args) throws IOException {
        // The default is written back as a property so that code reading
        // System.getProperty("apollo.home") later gets it; when the property is unset it becomes
        // user.dir.
        System.setProperty("apollo.home", System.getProperty("apollo.home", System.getProperty("user.dir")));
        // This must follow the line above because its default is built from apollo.home:
        // apollo.home=/opt/a with no var.dir gives /opt/a/var.
        System.setProperty("var.dir", System.getProperty("var.dir", System.getProperty("apollo.home") + "/var"));
        // Integer.getInteger gives 8765 when apollo.port is unset or is not a number. The host is
        // localhost, and this same URI reaches Binder as the server's own base URL.
        URI baseUri = URI.create("http://localhost:" + Integer.getInteger(PORT_PROPERTY, 8765) + "/");
        // createHttpServer starts the server before returning, so requests can arrive before the
        // plug-in host below has started.
        HttpServer server = startServer(baseUri);
        // shutdownNow stops the server without waiting for requests in progress; shutdown hooks
        // run in no set order.
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        PluginHost pluginHost = PluginHost.start();
        Runtime.getRuntime().addShutdownHook(new Thread(pluginHost::close));
        LOG.info("API server up at {}", baseUri);
    }

    /**
     * Serves the resources at baseUri; the caller stops the returned server.
     */
    public static HttpServer startServer(URI baseUri) {
        // Classes registered by class are built by Jersey, which takes their @Inject constructor
        // arguments from the two binders.
        ResourceConfig config = new ResourceConfig()
                .register(AppResource.class)
                .register(ParserResource.class)
                .register(ParserTemplateResource.class)
                .register(SolrProxyResource.class)
                .register(AuthorizationContextFilter.class)
                .register(RawResponseMessageBodyProvider.class)
                .register(MultiPartFeature.class)
                .register(JacksonFeature.class)
                .register(new Binder(baseUri))
                .register(new org.glassfish.hk2.utilities.binding.AbstractBinder() {
                    @Override
                    protected void configure() {
                        // An HK2 Factory, which Jersey's own binder does not take.
                        bindFactory(ParserContextAdditionalInfoProvider.class)
                                .to(ParserContextAdditionalInfo.class)
                                .in(RequestScoped.class);
                    }
                });
        // The whole application is mounted at the base URI's root path.
        return GrizzlyHttpServerFactory.createHttpServer(baseUri, config);
    }

    /**
     * Gives every @Inject constructor of the served classes its arguments.
     */
    static class Binder extends AbstractBinder {

        /**
         * Handed to ServiceInstanceFactory, and used as FusionClient's URL when apollo.client.url
         * is unset.
         */
        private final URI baseUri;

        Binder(URI baseUri) {
            this.baseUri = baseUri;
        }

        @Override
        protected void configure() {
            // bind(instance) registers one object, so every injection point gets the same
            // ObjectMapper and MetricRegistry.
            bind(new ObjectMapper()).to(ObjectMapper.class);
            bind(new MetricRegistry()).to(MetricRegistry.class);

            // The anonymous GenericType subclasses keep the type argument, so the FusionApp store
            // and the ParserConfig store are separate injection keys rather than one
            // ItemReadWriteStore key.
            bind(new ItemReadWriteStore<FusionApp>()).to(new GenericType<ItemReadWriteStore<FusionApp>>() {});
            bind(new ItemReadWriteStore<ParserConfig>()).to(new GenericType<ItemReadWriteStore<ParserConfig>>() {});
            bind(new LinkManager()).to(LinkManager.class);
            // bindAsContract with Singleton lets the container build one instance through the
            // class's own @Inject constructor the first time it is needed.
            bindAsContract(FusionAppCache.class).in(Singleton.class);
            bind(new ConfigResourceLoaderFactory()).to(ConfigResourceLoaderFactory.class);
            // Like AccessDeniedExceptionMapper further down, this is registered under the
            // ExceptionMapper contract.
            bind(RESTErrorMapper.class).to(ExceptionMapper.class).in(Singleton.class);

            bindAsContract(ParserFactory.class).in(Singleton.class);
            bindAsContract(Parsers.class).in(Singleton.class);

            bindAsContract(KeyRingProvider.class).in(Singleton.class);
            // Read once while the binder is configured; it is null when apollo.client.url is
            // unset.
            String platformUrl = System.getProperty(FusionClient.URL_PROPERTY);
            // The platform URI is null when the property is unset; the four classes passed here
            // are the same resources the server registers.
            bind(new ServiceInstanceFactory(baseUri, platformUrl == null ? null : URI.create(platformUrl),
                    AppResource.class, ParserResource.class,
                    ParserTemplateResource.class, SolrProxyResource.class)).to(ServiceInstanceFactory.class);
            bindAsContract(LocalFusionClient.class).in(Singleton.class);
            bind(new FusionClient(platformUrl == null ? baseUri.toString() : platformUrl))
                    .to(FusionClient.class);
            bindAsContract(AppComponent.class).in(Singleton.class);
            // proxy(true) gives singletons a proxy that resolves, on each call, to the
            // AuthorizationContext of the request being served, rather than one fixed context.
            bindFactory(AuthorizationContextFactory.class)
                    .to(AuthorizationContext.class)
                    .proxy(true)
                    .in(RequestScoped.class);
            bind(AccessDeniedExceptionMapper.class).to(ExceptionMapper.class).in(Singleton.class);

            // SolrSettings.load() runs once, when the binder is configured during startServer, and
            // that one object is shared.
            bind(SolrSettings.load()).to(SolrSettings.class);
            bindAsContract(CollectionComponent.class).in(Singleton.class);
            bindAsContract(SearchClusterComponent.class).in(Singleton.class);
            bindAsContract(SolrAuthorizationComponent.class).in(Singleton.class);
            bindAsContract(SolrQueryHelper.class).in(Singleton.class);
        }
    }
}
