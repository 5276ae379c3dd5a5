package com.ixsadex.apollo.links;

import com.ixsadex.apollo.names.FusionResource;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Stream;

/**
 * Holds the links between resources in memory for the life of the process.
 */
public class LinkManager {

    private final Set<Link> links = ConcurrentHashMap.newKeySet();

    public void addLink(Link link) {
        links.add(link);
    }

    /**
     * Drops every link that has the resource at either end.
     */
    public void removeLinks(FusionResource resource) {
        links.removeIf(link -> link.getSubject().equals(resource) || link.getObject().equals(resource));
    }

    public LinkStreamBuilder newLinkStreamBuilder() {
        return new LinkStreamBuilder();
    }

    /**
     * Streams the links of one resource. With directional links only the links that point to it
     * (those whose object it is, such as the resources in an app's context) are followed;
     * otherwise links at either end. Transitive streams go on from the far end of each link found,
     * visiting each resource once.
     */
    public class LinkStreamBuilder {

        private FusionResource subjectValue;
        private boolean returnTransitive;
        private boolean directionalLinks;

        public LinkStreamBuilder setSubjectValue(FusionResource subjectValue) {
            this.subjectValue = subjectValue;
            return this;
        }

        public LinkStreamBuilder setReturnTransitive(boolean returnTransitive) {
            this.returnTransitive = returnTransitive;
            return this;
        }

        public LinkStreamBuilder setDirectionalLinks(boolean directionalLinks) {
            this.directionalLinks = directionalLinks;
            return this;
        }

        /**
         * Links are always read from memory, so there is no cache to bypass.
         */
        public LinkStreamBuilder setBypassCache(boolean bypassCache) {
            return this;
        }

        public Stream<Link> build() {
            Set<Link> found = new LinkedHashSet<>();
            Set<FusionResource> visited = new HashSet<>();
            Deque<FusionResource> pending = new ArrayDeque<>();
            pending.add(subjectValue);
            visited.add(subjectValue);
            while (!pending.isEmpty()) {
                FusionResource current = pending.poll();
                for (Link link : links) {
                    FusionResource far;
                    if (link.getObject().equals(current)) {
                        far = link.getSubject();
                    } else if (!directionalLinks && link.getSubject().equals(current)) {
                        far = link.getObject();
                    } else {
                        continue;
                    }
                    found.add(link);
                    if (returnTransitive && visited.add(far)) {
                        pending.add(far);
                    }
                }
            }
            return found.stream();
        }
    }
}
