// Stand-in for the host server's class (not served by any registry): only the members this project calls.
package com.wm.app.b2b.server.ns;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;

/**
 * The host's namespace: its nodes (services, web service descriptors, ...) by full name.
 */
public class Namespace {

    private static final Namespace CURRENT = new Namespace();

    private final Map<String, NSNode> nodes = new ConcurrentHashMap<>();

    public static Namespace current() {
        return CURRENT;
    }

    /** The node of that name, or null. */
    public NSNode getNode(NSName name) {
        return name == null ? null : nodes.get(name.getFullName());
    }

    /** The web service descriptor of that name, or null when there is none. */
    public static NSWSDescriptor getWebServiceDescriptor(NSName name) {
        NSNode node = CURRENT.getNode(name);
        return node instanceof NSWSDescriptor ? (NSWSDescriptor) node : null;
    }
}
