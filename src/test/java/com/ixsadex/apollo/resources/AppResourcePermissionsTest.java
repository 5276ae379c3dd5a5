package com.ixsadex.apollo.resources;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixsadex.apollo.component.AppComponent;
import com.ixsadex.apollo.links.Link;
import com.ixsadex.apollo.links.LinkManager;
import com.ixsadex.apollo.links.LinkType;
import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;
import com.ixsadex.apollo.security.HttpMethod;
import com.ixsadex.apollo.security.RegexpAuthorizer;
import com.ixsadex.apollo.security.Subject;
import com.ixsadex.apollo.store.ItemReadWriteStore;

import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The implicit permissions an app grants per kind of service: the app holds collection c1.
 */
class AppResourcePermissionsTest {

    private final AppResource resource;

    AppResourcePermissionsTest() {
        LinkManager links = new LinkManager();
        links.addLink(Link.create(FusionResource.of(FusionResourceType.COLLECTION, "c1"), FusionResource.app("shop"), LinkType.InContextOf));
        resource = new AppResource(new ItemReadWriteStore<>(), null, links, null, null, new AppComponent(), null);
    }

    private boolean allows(String service, HttpMethod method, String path) {
        Subject subject = new Subject("u", resource.getOrBuildImplicitPermissions(service, "shop"), List.of(), "native");
        return new RegexpAuthorizer().isAuthorized(subject, method, path);
    }

    @Test
    void pipelinesReachTheAppsCollectionsBelowAnyPipeline() {
        assertTrue(allows("query-pipelines", HttpMethod.GET, "/query-pipelines/p/collections/c1/select"));
        assertFalse(allows("query-pipelines", HttpMethod.GET, "/query-pipelines/p/collections/c2/select"));
        assertTrue(allows("index-pipelines", HttpMethod.PUT, "/index-pipelines/p"));
        assertFalse(allows("index-pipelines", HttpMethod.PUT, "/index-pipelines/p/x"));
    }

    @Test
    void recommendGoesDeepOnlyInTheAppsCollectionsAndSignalsOneLevel() {
        assertTrue(allows("recommend", HttpMethod.GET, "/recommend/c1/items/x"));
        assertFalse(allows("recommend", HttpMethod.GET, "/recommend/c2/items/x"));
        assertTrue(allows("recommend", HttpMethod.GET, "/recommend/x"));
        assertTrue(allows("signals", HttpMethod.POST, "/signals/c1"));
        assertFalse(allows("signals", HttpMethod.POST, "/signals/c1/x"));
    }

    @Test
    void otherServicesGetTheirWholeTreeAndTheAppsCollections() {
        assertTrue(allows("parsers", HttpMethod.DELETE, "/parsers/p1/parse"));
        assertTrue(allows("parsers", HttpMethod.GET, "/collections/c1"));
        assertFalse(allows("parsers", HttpMethod.GET, "/collections/c2"));
        assertFalse(allows("parsers", HttpMethod.GET, "/blobs/b1"));
        assertSame(resource.getOrBuildImplicitPermissions("parsers", "shop"), resource.getOrBuildImplicitPermissions("parsers", "shop"));
    }
}
