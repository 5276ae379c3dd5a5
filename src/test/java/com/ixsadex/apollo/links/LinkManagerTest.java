/*
 * Checks link streaming over a small graph: collection products in the context of app shop, parser
 * p in the context of products, and an unrelated collection in app ops. Transitive streams follow
 * chains of context links, and ignoring direction also returns links in which the subject is the
 * first resource. Removing a resource drops every link it takes part in.
 */
package com.ixsadex.apollo.links;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixsadex.apollo.names.FusionResource;
import com.ixsadex.apollo.names.FusionResourceType;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class LinkManagerTest {

    private final LinkManager manager = new LinkManager();
    private final FusionResource shop = FusionResource.parse("app:shop");
    private final FusionResource products = FusionResource.of(FusionResourceType.COLLECTION, "products");
    private final Link collectionInShop = Link.create(products, shop, LinkType.InContextOf);
    private final Link parserInCollection = Link.create(FusionResource.parse("parser:p"), products, LinkType.InContextOf);
    private final Link otherApp = Link.create(FusionResource.parse("collection:logs"), FusionResource.app("ops"), LinkType.InContextOf);

    private Set<Link> stream(FusionResource subject, boolean transitive, boolean directional) {
        return manager.newLinkStreamBuilder().setSubjectValue(subject).setReturnTransitive(transitive)
                .setDirectionalLinks(directional).setBypassCache(false).build().collect(Collectors.toSet());
    }

    @Test
    void followsLinksIntoAContextTransitively() {
        manager.addLink(collectionInShop);
        manager.addLink(parserInCollection);
        manager.addLink(otherApp);
        // Transitive from shop reaches the parser through products. Without transitivity, only the
        // direct link comes back.
        assertEquals(Set.of(collectionInShop, parserInCollection), stream(shop, true, true));
        assertEquals(Set.of(collectionInShop), stream(shop, false, true));
        assertEquals(Set.of(parserInCollection), stream(products, false, true));
        // Ignoring direction adds collectionInShop, the link in which products is the first
        // resource.
        assertEquals(Set.of(collectionInShop, parserInCollection), stream(products, false, false));

        // Removing products drops both of its links, so shop streams nothing. The ops link is
        // untouched.
        manager.removeLinks(products);
        assertEquals(Set.of(), stream(shop, true, true));
        assertEquals(Set.of(otherApp), stream(FusionResource.app("ops"), true, false));
    }
}
