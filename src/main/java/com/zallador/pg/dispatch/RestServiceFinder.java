/*
 * Splits a request URL into the gateway directive, the API path found in a ServicePathTree, the
 * leftover resource path and the query. findServiceFromURL strips the scheme and host, the query
 * and the fragment, then checks and drops the directive segment. It asks the tree for the deepest
 * typed node; the segments that node consumed form the service path and the rest form the resource
 * path. The tree can be replaced with setServiceTree, and the directive can change between calls.
 */
package com.zallador.pg.dispatch;

import com.zallador.pg.dispatch.model.Node;

import java.util.List;

/**
 * Finds the API a request URL addresses: /directive/[endpoint prefix/]API name[/version]/resource?query.
 * Without a version segment the latest active version is taken.
 */
public class RestServiceFinder {

    private ServicePathTree serviceTree = new ServicePathTree();

    private volatile String directive;

    public RestServiceFinder() {
        this("gateway");
    }

    protected RestServiceFinder(String directive) {
        this.directive = directive;
    }

    public ServicePathTree getServiceTree() {
        return serviceTree;
    }

    public void setServiceTree(ServicePathTree serviceTree) {
        this.serviceTree = serviceTree;
    }

    public String getDirective() {
        return directive;
    }

    /**
     * The first path segment the URLs of this finder start with, such as "gateway".
     */
    public void setDirective(String directive) {
        this.directive = directive;
    }

    /**
     * Never null; the match has no service key when the URL addresses no known API.
     */
    public ServiceFinderMatch findServiceFromURL(String url) {
        String path = url == null ? "" : url;
        int scheme = path.indexOf("://");
        if (scheme >= 0) {
            int slash = path.indexOf('/', scheme + 3);
            path = slash < 0 ? "" : path.substring(slash);
        }
        String query = null;
        int q = path.indexOf('?');
        if (q >= 0) {
            query = path.substring(q + 1);
            path = path.substring(0, q);
        }
        int hash = path.indexOf('#');
        if (hash >= 0) {
            path = path.substring(0, hash);
        }
        // The volatile field is read once, so the check below and the returned match use the same
        // directive even if setDirective runs meanwhile.
        String currentDirective = this.directive;
        List<String> segments = PathUtil.segments(path);
        // A null or empty directive requires no leading segment; otherwise a missing or different
        // first segment gives a match with no directive and no service key.
        if (currentDirective != null && !currentDirective.isEmpty()) {
            if (segments.isEmpty() || !currentDirective.equals(segments.get(0))) {
                return new ServiceFinderMatch(null, "", null, path, query);
            }
            segments = segments.subList(1, segments.size());
        }
        ServicePathTree.Match match = serviceTree.match(segments);
        if (match == null) {
            // An unknown API keeps the directive, has no key, and passes all remaining segments on
            // as the resource path.
            return new ServiceFinderMatch(currentDirective, "", null, PathUtil.join(segments, 0), query);
        }
        Node node = match.getNode();
        // Segments [PetStore, 1.0, pets, 7] with depth 2 give service path "/PetStore/1.0" and
        // resource "/pets/7".
        String servicePath = PathUtil.join(segments.subList(0, match.getDepth()), 0);
        String resource = PathUtil.join(segments, match.getDepth());
        // segments drops a trailing slash, so it is put back on a non-empty resource; an empty
        // resource becomes "/" in ServiceFinderMatch.
        if (path.endsWith("/") && !resource.isEmpty()) {
            resource = resource + "/";
        }
        return new ServiceFinderMatch(currentDirective, servicePath, node.getServiceKey(), resource, query);
    }
}
