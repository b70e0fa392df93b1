/*
 * Checks how RestServiceFinder splits a gateway URL into the API it names and the resource path
 * left over, using a ServicePathTree filled in the constructor. It also checks how
 * RestResourceFinder matches resource paths against a RestResourceTree. The finder keeps the tree
 * it is given, so removals made on the tree show up in later lookups without a new setServiceTree
 * call. JUnit builds a new instance for each test method, so the undeploy test's removals never
 * reach the other tests.
 */
package com.zallador.pg.dispatch;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.zallador.pg.service.Service;

import java.lang.reflect.Proxy;
import java.util.Map;

import org.junit.jupiter.api.Test;

class RestServiceFinderTest {

    private final ServicePathTree tree = new ServicePathTree();

    private final RestServiceFinder finder = new RestServiceFinder();

    RestServiceFinderTest() {
        // With both versions of "Orders" present, a path with no version resolves to o2, the 2.0
        // entry. The trailing arguments come back in the same positions in the removeFromTrie
        // calls below.
        tree.addToTrie("Orders", "o1", "1.0", 1, null, "o1", "o1");
        tree.addToTrie("Orders", "o2", "2.0", 2, null, "o2", "o1");
        // The fifth argument acts as a path prefix: m1 is reached only through
        // /gateway/shop/eu/My%20API/1, with the space in the name written as %20.
        tree.addToTrie("My API", "m1", "1", 1, "/shop/eu", null, null);
        finder.setServiceTree(tree);
    }

    /** The version in the path picks that version, no version the latest; the rest is the resource. */
    @Test
    void findsApiByVersionOrLatestAndSplitsTheRest() {
        ServiceFinderMatch v1 = finder.findServiceFromURL("/gateway/Orders/1.0/orders/7");
        assertEquals("o1", v1.getServiceKey());
        assertEquals("/Orders/1.0", v1.getServicePath());
        assertEquals("/orders/7", v1.getResourcePath());
        ServiceFinderMatch latest = finder.findServiceFromURL("/gateway/Orders/orders/7");
        assertEquals("o2", latest.getServiceKey());
        assertEquals("/orders/7", latest.getResourcePath());
        // A full URL with scheme, host and port resolves the same way. A trailing slash leaves "/"
        // as the resource, and the query keeps its leading "?".
        ServiceFinderMatch full = finder.findServiceFromURL("http://127.0.0.1:5555/gateway/Orders/2.0/?x=1");
        assertEquals("o2", full.getServiceKey());
        assertEquals("/", full.getResourcePath());
        assertEquals("?x=1", full.getQueryOption());
        ServiceFinderMatch prefixed = finder.findServiceFromURL("/gateway/shop/eu/My%20API/1/items/");
        assertEquals("m1", prefixed.getServiceKey());
        assertEquals("/items/", prefixed.getResourcePath());
    }

    /**
     * Each lookup still returns a match object; only its service key is null.
     */
    @Test
    void pathsOfNoApiMatchNone() {
        assertNull(finder.findServiceFromURL("/gateway/Unknown/1.0/orders").getServiceKey());
        // A prefix other than /gateway finds nothing, even for a deployed name.
        assertNull(finder.findServiceFromURL("/ws/Orders/1.0/orders").getServiceKey());
        // An API deployed with a prefix is not found without it, nor, on the next line, with only
        // part of it.
        assertNull(finder.findServiceFromURL("/gateway/My%20API/1/items").getServiceKey());
        assertNull(finder.findServiceFromURL("/gateway/shop/My%20API/1/items").getServiceKey());
        assertNull(finder.findServiceFromURL("/gateway").getServiceKey());
    }

    /** Undeploying the latest version leads the name to the version left; undeploying that one too, to none. */
    @Test
    void undeployLeavesTheOtherVersionsOnly() {
        // Removing 2.0 leaves 1.0 as what the unversioned path finds, and 1.0 stays reachable by
        // its version.
        tree.removeFromTrie(service("o2", "2.0"), null, "o1", "o1");
        assertEquals("o1", finder.findServiceFromURL("/gateway/Orders/orders").getServiceKey());
        assertEquals("o1", finder.findServiceFromURL("/gateway/Orders/1.0/orders").getServiceKey());
        tree.removeFromTrie(service("o1", "1.0"), null, null, null);
        assertNull(finder.findServiceFromURL("/gateway/Orders/orders").getServiceKey());
    }

    /** Literal segments win over path parameters; a parameter takes exactly one segment. */
    @Test
    void resourcesMatchLiteralsBeforeParameters() {
        RestResourceTree resources = new RestResourceTree();
        resources.addToTrie("/orders/{id}", "byId");
        resources.addToTrie("/orders/latest", "latest");
        resources.addToTrie("/orders/{id}/items/{item}", "item");
        assertEquals("latest", RestResourceFinder.findResource("/orders/latest", resources.getRootNode()).getMatchedResource());
        // Parameter values come back decoded: "a%20b" yields "a b".
        ResourceFinderMatch item = RestResourceFinder.findResource("/orders/7/items/a%20b", resources.getRootNode());
        assertEquals("/orders/{id}/items/{item}", item.getMatchedHTTPLocation());
        assertEquals(Map.of("id", "7", "item", "a b"), item.getPathParameters());
        // "{id}" takes only "7", and no template continues with a bare segment after it, so
        // "/orders/7/8" matches nothing. "/orders" alone matches no template either.
        assertNull(RestResourceFinder.findResource("/orders/7/8", resources.getRootNode()).getMatchedResource());
        assertNull(RestResourceFinder.findResource("/orders", resources.getRootNode()).getMatchedResource());
    }

    /**
     * Builds a Service as a dynamic proxy that answers only the id, the version and the name
     * "Orders". Every other method returns null, which would throw NullPointerException for any
     * method with a primitive return type.
     */
    private static Service service(String id, String version) {
        return (Service) Proxy.newProxyInstance(Service.class.getClassLoader(), new Class<?>[] { Service.class },
                (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getApiId":
                        return id;
                    case "getApiVersion":
                        return version;
                    case "getApiName":
                        return "Orders";
                    default:
                        return null;
                    }
                });
    }
}
